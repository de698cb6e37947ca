/*
 * Core SDK object: one instance per process, replaced by the six-argument getInstance and reused
 * by the five-argument one, holding client credentials and one module per feature. Public actions
 * set curOrientation and the relevant static listener, then show UI or start a background
 * user-info request; modules answer by sending GyyxConfig message codes to the shared main-thread
 * handler, which routes each code to a module method or an error toast. The login token is stored
 * Base64- and AES-encoded under key token in TokenPref, and its presence decides whether the
 * floating button shows.
 */
package cn.mividor.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GAuthPhone;
import cn.mividor.mobile.module.GCustomer;
import cn.mividor.mobile.module.GLogin;
import cn.mividor.mobile.module.GPassWord;
import cn.mividor.mobile.module.GRecharge;
import cn.mividor.mobile.module.GRegister;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.view.GyGybChargeActivity;
import cn.mividor.mobile.view.GyModifyPwdActivity;
import cn.mividor.mobile.view.GyRechargeActivity;
import cn.mividor.mobile.view.floating.GyyxFloat;

/**
 * SDK 核心：登录、注销、充值、转正、手机认证、修改密码、客服、悬浮窗。
 * 各模块的回调消息（GyyxConfig 中的码）由同一个主线程 handler 分发。
 */
public class GyyxMobile {
	private static GyyxMobile gyyxMobile;

	// 游戏的 Activity
	public static Activity activity;
	public static String md5_extend_id;
	/**
	 * Set by login and positive respectively, and read later by the handler when module messages
	 * arrive.
	 */
	public static GyyxListener loginlistener;
	public static GyyxListener postivelistener;
	public static GyyxListener logOutlistener;

	// 0 横屏，1 竖屏
	public int orientation;

	private String clientId;
	private String clientKey;
	// 作为参数 "i" 上传
	private String extendId;
	// 当前弹窗使用的方向
	private int curOrientation;

	private GLogin gLogin;
	public static GPassWord gPassWord;
	private GRecharge gRecharge;
	private GRegister gRegister;
	private GAuthPhone gAuthPhone;

	private GyyxMobile(Activity activity, String clientId, String extendId, String clientKey, int orientation) {
		GyyxMobile.activity = activity;
		this.clientId = clientId;
		this.extendId = extendId;
		this.clientKey = clientKey;
		this.orientation = orientation;
		this.curOrientation = orientation;
		gLogin = new GLogin(clientId, clientKey, extendId);
		gPassWord = new GPassWord(clientId, clientKey, extendId);
		gRecharge = new GRecharge(clientId, clientKey, extendId);
		gRegister = new GRegister(clientId, clientKey, extendId);
		gAuthPhone = new GAuthPhone(clientId, clientKey, extendId);
	}

	/**
	 * 初始化时创建单例
	 */
	public static GyyxMobile getInstance(Activity activity, String appId, String platformIdMd5, String appKey,
			int orientation, String extendId) {
		md5_extend_id = extendId;
		// platformIdMd5 fills the constructor's extendId parameter, while the extendId argument
		// only sets md5_extend_id.
		gyyxMobile = new GyyxMobile(activity, appId, platformIdMd5, appKey, orientation);
		return gyyxMobile;
	}

	/**
	 * 返回已有的单例，没有时才创建
	 */
	public static GyyxMobile getInstance(Activity activity, String clientId, String extendId, String clientKey,
			String md5ExtendId) {
		// When an instance exists every argument is ignored, including md5ExtendId.
		if (gyyxMobile == null) {
			md5_extend_id = md5ExtendId;
			gyyxMobile = new GyyxMobile(activity, clientId, extendId, clientKey, 0);
		}
		return gyyxMobile;
	}

	/**
	 * 登录弹窗使用的 GLogin
	 */
	public static GLogin getgLogin() {
		// Needs getInstance to have run first, since it reads gLogin from the static instance.
		return gyyxMobile.gLogin;
	}

	/**
	 * Created with the main looper, so module callbacks and the listener calls below run on the UI
	 * thread whichever thread sent the message.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i("----->", "GyyxMobile handler: " + msg.what);
			switch (msg.what) {
			// 登录
			case GyyxConfig.IS_SHOW_VERIFY:
				gLogin.handleIsShowVerify(activity, msg);
				break;
			case GyyxConfig.NORMAL_VERIFY:
				gLogin.handleShowVerify(activity, msg);
				break;
			case GyyxConfig.LOGIN_USER_LOGIN_SUCCESS:
				gLogin.handleLoginSuccess(activity, msg, handler, loginlistener);
				break;
			case GyyxConfig.LOGIN_USER_LOGIN_FAIL:
				gLogin.handleLoginFail(activity, msg, handler, loginlistener);
				break;
			case GyyxConfig.LOGIN_GETTOKEN:
				loginlistener.onComplete(msg.getData());
				break;
			// 找回密码
			case GyyxConfig.GET_AUTH_PHONE_FINDPWD:
				// Handlers receive curOrientation and loginlistener as they are at dispatch time,
				// not when the request started.
				gPassWord.verifyIdentity(activity, curOrientation, loginlistener, handler);
				break;
			case GyyxConfig.FINDPWD_SUCCESS:
				gPassWord.handleFindPwdSuccess(activity, msg, curOrientation, loginlistener, handler);
				break;
			case GyyxConfig.ON_SEND_PWD_SUCCESS:
				gPassWord.handleSendSmsSuccess(activity, msg, handler);
				break;
			case GyyxConfig.FINDPWD_FAILD:
			case GyyxConfig.FINDPWD_ERROR:
				gPassWord.handleFindPwdFail(activity, msg, curOrientation, loginlistener, handler);
				break;
			// 手机认证
			case GyyxConfig.AUTH_PHONE_USER_INFO_COMPLETE:
				gAuthPhone.handleAuthPhoneUserComplete(activity, msg, curOrientation, getToken(), handler);
				break;
			case GyyxConfig.GET_AUTH_PHONE_COMPLETE:
				gAuthPhone.handleGetAuthPhoneComplete(activity, msg, curOrientation);
				break;
			case GyyxConfig.GET_AUTH_PHONE_NOT_FOUND:
				gAuthPhone.handleAuthPhoneNotFound(activity, curOrientation);
				break;
			// 转正
			case GyyxConfig.POSIVITE_USER_INFO_COMPLETE:
				gRegister.handlePositiveUserComplete(activity, msg, getToken(), curOrientation);
				break;
			case GyyxConfig.POSIVITE_USER_INFO_FAILED:
				// msg.obj is shown as a toast and forwarded to the positive listener as a
				// GyyxError, so it must be a String or null for the cast.
				showError(msg.obj);
				postivelistener.onError(new GyyxError((String) msg.obj));
				break;
			// 充值
			case GyyxConfig.PAY_USER_INFO_COMPETE:
				// Recharge messages use the listener that recharge stored statically on
				// GyRechargeActivity.
				gRecharge.handlePayUserComplete(activity, msg, GyRechargeActivity.listener, getToken(), curOrientation);
				break;
			case GyyxConfig.PAY_USER_INFO_FAILED:
				showError(msg.obj);
				GyRechargeActivity.listener.onError(new GyyxError((String) msg.obj));
				break;
			case GyyxConfig.PAY_USER_INFO_TO_CHARGE:
				gRecharge.handlePayUserToCharge(activity, msg, GyRechargeActivity.listener, getToken());
				break;
			case GyyxConfig.CHARGE_USER_INFO_COMPETE:
				gRecharge.handleChargeUserComplete(activity, msg, GyRechargeActivity.listener, getToken());
				break;
			// 错误提示
			case GyyxConfig.QUICKLOGIN_FAILED:
			case GyyxConfig.USER_INFO_FAILED:
			case GyyxConfig.GET_AUTH_PHONE_FAILED:
			case GyyxConfig.AUTH_PHONE_USER_INFO_FAILED:
			case GyyxConfig.GET_AUTH_PHONE_FAILED_FINDPWD:
			case GyyxConfig.ON_SEND_PWD_FAIL:
			case 67: // 找回码登录失败（GPassWord.findPwd2）
				showError(msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 提示错误：obj 为字符串资源名或文字
	 */
	private void showError(Object obj) {
		// obj is looked up as a string resource name through RHelper; null falls back to
		// error_request.
		Toast.makeText(activity, RHelper.getStringResNameByName(activity, obj == null ? "error_request" : obj.toString()),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * 读取保存的 token（TokenPref 中 Base64(AES(token, clientKey))）
	 */
	private String getToken() {
		String token = "";
		try {
			SharedPreferences settings = activity.getSharedPreferences("TokenPref", Context.MODE_PRIVATE);
			// Decoding reverses storage: Base64 decode, AES decrypt with clientKey, then UTF-8;
			// any failure leaves the empty string.
			token = new String(Aes.decrypt(Base64.decode(settings.getString("token", "")), clientKey), "UTF-8");
		} catch (Exception e) {
			Log.i("----->", "no saved token");
		}
		return token;
	}

	private boolean isLogin() {
		// Logged-in only means a non-empty token string is stored; it is not decrypted or checked.
		return !"".equals(activity.getSharedPreferences("TokenPref", Context.MODE_PRIVATE).getString("token", ""));
	}

	/**
	 * 登录：弹出登录窗口
	 */
	public void login(final int orientation, final GyyxListener listener, boolean showGiftInfo) {
		loginlistener = listener;
		curOrientation = orientation;
		// Written with commit, which is synchronous, before the login window is posted.
		SharedPreferences.Editor editor = activity.getSharedPreferences("TokenPref", Context.MODE_PRIVATE).edit();
		editor.putBoolean("showGiftInfo", showGiftInfo);
		editor.commit();
		// Posted to the main handler so the login window is shown on the UI thread even when login
		// is called from another thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				gLogin.showAccountActivity(activity, orientation, listener, handler);
			}
		});
	}

	/**
	 * 重新登录：账号登录窗口，方向可为 0/1 或 ActivityInfo 的 6/7
	 */
	public void normalLogin(int orientation) {
		// Maps Android constants to 0/1: PORTRAIT (1) or SENSOR_PORTRAIT (7) give 1, while 0 or
		// SENSOR_LANDSCAPE (6) give 0.
		curOrientation = (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) ? 1 : 0;
		gLogin.accountNorLogin(activity, curOrientation, loginlistener, handler);
	}

	/**
	 * 注销：清除保存的 token，隐藏悬浮窗
	 */
	public void logout(GyyxListener listener) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("TokenPref", Context.MODE_PRIVATE).edit();
		// Removing the token makes isLogin false, so later showFloat and resume calls keep the
		// button hidden.
		editor.remove("token");
		editor.commit();
		GyyxFloat.getInstance(activity).hideFloatingButton();
		// Completion is reported synchronously on the calling thread with an empty Bundle.
		listener.onComplete(new Bundle());
	}

	/**
	 * 充值：先取用户信息，游客提示转正，其他进入充值页面
	 */
	public void recharge(final Bundle bundle, GyyxListener listener) {
		GyRechargeActivity.listener = listener;
		GyGybChargeActivity.listener = listener;
		// The bundle's orientation wins; when absent, the instance's default orientation field is
		// used.
		curOrientation = bundle.getInt("orientation", orientation);
		new Thread() {
			public void run() {
				// getToken and the user-info request run off the main thread; the outcome returns
				// through handler as PAY_USER_INFO_COMPETE or PAY_USER_INFO_FAILED, with the
				// caller's bundle passed along.
				gLogin.getUserInfoV2(getToken(), GyyxConfig.PAY_USER_INFO_COMPETE, GyyxConfig.PAY_USER_INFO_FAILED,
						bundle, handler);
			}
		}.start();
	}

	/**
	 * 转正（游客账号注册）
	 */
	public void positive(int orientation, GyyxListener listener) {
		postivelistener = listener;
		curOrientation = orientation;
		new Thread() {
			public void run() {
				gLogin.getUserInfoV2(getToken(), GyyxConfig.POSIVITE_USER_INFO_COMPLETE,
						GyyxConfig.POSIVITE_USER_INFO_FAILED, null, handler);
			}
		}.start();
	}

	/**
	 * 手机认证
	 */
	public void authPhone(int orientation) {
		curOrientation = orientation;
		new Thread() {
			public void run() {
				gLogin.getUserInfoV2(getToken(), GyyxConfig.AUTH_PHONE_USER_INFO_COMPLETE,
						GyyxConfig.AUTH_PHONE_USER_INFO_FAILED, null, handler);
			}
		}.start();
	}

	/**
	 * 修改密码
	 */
	public void modifyPwd(int orientation) {
		// Everything the password screen needs travels in the GAuth extra, including the decrypted
		// token.
		GAuth gAuth = new GAuth(activity);
		gAuth.setClientId(clientId);
		gAuth.setClientKey(clientKey);
		gAuth.setExtendId(extendId);
		gAuth.setOrientation(orientation);
		gAuth.setToken(getToken());
		Intent intent = new Intent(activity, GyModifyPwdActivity.class);
		intent.putExtra("gauth", gAuth);
		activity.startActivity(intent);
	}

	/**
	 * 客服
	 */
	public GCustomer getCustomer() {
		return new GCustomer(activity, clientId, clientKey, extendId);
	}

	/**
	 * 显示悬浮窗（已登录时）
	 */
	public void showFloat(Activity activity) {
		if (isLogin()) {
			GyyxFloat.getInstance(activity).showFloatingButton();
		}
	}

	public void resume(Activity activity) {
		showFloat(activity);
	}

	public void pause() {
		GyyxFloat.getInstance(activity).hideFloatingButton();
	}

	public void destroy() {
		GyyxFloat.getInstance(activity).hideFloatingButton();
		GyyxFloat.getInstance(activity).destroy();
	}
}

/*
 * Base for platform adapters: it calls the platform HTTP API (start log, token check, order, login
 * log, identity lookup), answers capability checks, fetches a device fingerprint and forwards
 * lifecycle calls to the GyyxMobile instance. Static userInfo, mConfig and mContext are shared by
 * all adapters; uploadToken fills userInfo, and mConfig must be set before fingerprinting or
 * uploadLoginMessage. Blocking requests run on the caller's thread and fire-and-forget ones on new
 * threads. Listener callbacks are posted to the main thread, mostly through baseHandler.
 */
package cn.mividor.extension.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GCustomer;
import cn.mividor.mobile.utils.DeviceInfo;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * sdk适配层基类：平台接口（启动日志、token上传、下单、登录日志、指纹）和生命周期转发。
 * 回调游戏方的 listener 都经 baseHandler 在主线程执行。
 */
public abstract class GyyxSdkBaseAdapter {
	private static final String URL_START_LOG = "http://api.mobile.example/api/StartLog/";
	private static final String URL_UPLOAD_TOKEN = "http://api.mobile.example/api/UploadToken/";
	private static final String URL_PAY_ORDER = "http://api.mobile.example/api/PayOrder/";
	private static final String URL_LOGIN_LOG = "http://api.mobile.example/api/LoginLog/";
	private static final String URL_USER_IDENTITY = "http://api.mobile.example/api/UserIdentity/";

	//当前用户，recharge 可能在 init 之前调用，所以静态初始化
	public static UserInfo userInfo = new UserInfo();
	//sdk配置参数，init 最后赋值
	public static GyyxConfigParameters mConfig;
	/**
	 * Passed as the context to GCustomer in getGyyxLifeFingerprint.
	 */
	public static Context mContext;
	/**
	 * Bound to the main looper, so runnables posted from background threads reach listeners on the
	 * UI thread.
	 */
	public Handler baseHandler = new Handler(Looper.getMainLooper());
	//充值回调
	protected GyyxListener payListener;

	/**
	 * 启动日志，后台线程上传，结果不回调
	 */
	public void uploadStartLog(GyyxConfigParameters config, final Activity activity) {
		// Config values are read on the caller's thread; device details are gathered inside the
		// new thread, where any failure is only logged.
		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("app_id", config.getAppId());
		param.put("extend_id", config.getExtendId());
		param.put("platform_id", config.getPlatformIdMd5());
		new Thread() {
			public void run() {
				try {
					param.put("mac", DeviceInfo.getMacAddr(activity));
					param.put("imei", Util.getimei(activity));
					param.put("api_level", String.valueOf(Build.VERSION.SDK_INT));
					param.put("resolution", Util.getResolution(activity));
					RestResult restResult = NetHelper.gyyxApiRequest("POST", URL_START_LOG,
							UrlHelper.encodeQueryString(param));
					Log.i("----->", "start log: " + restResult.getStatusCode() + " " + restResult.getContent());
				} catch (Exception e) {
					Log.e("----->", "start log fail", e);
				}
			}
		}.start();
	}

	/**
	 * 上传token（阻塞），成功时用返回的用户id、用户名填 userInfo；失败时自己回调 listener.onError
	 */
	public boolean uploadToken(GyyxConfigParameters config, GyyxListener listener, String token, String type) {
		// Kept when the response has no body; otherwise replaced by the server's error_description
		// or by the parse-failure text.
		String message = "网络连接失败，请稍后重试";
		try {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("app_id", config.getAppId());
			param.put("extend_id", config.getExtendId());
			param.put("platform_id", config.getPlatformIdMd5());
			param.put("access_token", token);
			param.put("type", type);
			RestResult restResult = NetHelper.gyyxApiRequest("POST", URL_UPLOAD_TOKEN,
					UrlHelper.encodeQueryString(param));
			if (restResult.getContent() != null) {
				JSONObject json = new JSONObject(restResult.getContent());
				// Success needs HTTP 200 and result "success"; user_id and user_name must also be
				// present, since getString throws and the catch turns that into the format error.
				if (restResult.getStatusCode() == 200 && "success".equals(json.optString("result"))) {
					userInfo.setID(json.getString("user_id"));
					userInfo.setName(json.getString("user_name"));
					return true;
				}
				message = json.optString("error_description", "登录验证失败");
			}
		} catch (Exception e) {
			Log.e("----->", "upload token fail", e);
			message = "数据格式错误";
		}
		// Every path that does not return true ends here, so the error is already reported with
		// code 1002 and callers need only the boolean.
		postError(listener, "1002", message);
		return false;
	}

	/**
	 * 登录成功，回调 token 和用户id
	 */
	public void backSuccess(final GyyxListener listener, String token) {
		// user_id comes from the static userInfo, so it is only current after a successful
		// uploadToken.
		final Bundle bundle = new Bundle();
		bundle.putString("token", token);
		bundle.putString("user_id", userInfo.getID());
		baseHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(bundle);
			}
		});
	}

	/**
	 * 充值参数检查，不通过时回调 listener.onError
	 */
	public boolean rechargeParamJudge(double price, int count, String order, GyyxListener listener) {
		String message = null;
		// Checks run in order and only the first failure is reported: price 0 with count 0 yields
		// just the price message.
		if (price <= 0) {
			message = "单价必须大于0";
		} else if (count <= 0) {
			message = "数量必须大于0";
		} else if (order == null || order.length() == 0) {
			message = "订单号不能为空";
		}
		if (message == null) {
			return true;
		}
		// 1001 参数错误
		postError(listener, "1001", message);
		return false;
	}

	/**
	 * 向平台下单（阻塞），返回平台的应答，失败返回 null
	 */
	public JSONObject getPayID(GyyxConfigParameters config, String order, String userId, String item,
			String count, String price, String total, String notifyUrl, Map obligate) {
		try {
			HashMap<String, String> param = new HashMap<String, String>();
			// obligate is copied first, so the fixed fields below overwrite same-named keys, e.g.
			// an obligate app_id is replaced by the config's; a null obligate throws inside the
			// try and the method returns null.
			for (Object key : obligate.keySet()) {
				param.put(String.valueOf(key), String.valueOf(obligate.get(key)));
			}
			param.put("app_id", config.getAppId());
			param.put("extend_id", config.getExtendId());
			param.put("game_order_no", order);
			param.put("user_id", userId);
			param.put("item", item);
			param.put("count", count);
			param.put("price", price);
			param.put("total", total);
			param.put("notify_url", notifyUrl);
			RestResult restResult = NetHelper.gyyxApiRequest("POST", URL_PAY_ORDER,
					UrlHelper.encodeQueryString(param));
			// A non-200 status or empty body is logged and falls through to null, as does a body
			// that is not valid JSON.
			if (restResult.getStatusCode() == 200 && restResult.getContent() != null) {
				return new JSONObject(restResult.getContent());
			}
			Log.e("----->", "pay order: " + restResult.getStatusCode() + " " + restResult.getContent());
		} catch (Exception e) {
			Log.e("----->", "pay order fail", e);
		}
		return null;
	}

	public void setPayListener(GyyxListener listener) {
		payListener = listener;
	}

	/**
	 * 与 methods 一一对应，是否支持该方法
	 */
	public boolean[] hasMethods(GyyxConfigParameters config, String[] methods) {
		// Example: {"recharge", "pay", "realNameRegister"} on an adapter without
		// IRealNameSdkAdapter gives {true, false, false}.
		boolean[] result = new boolean[methods.length];
		for (int i = 0; i < methods.length; i++) {
			String method = methods[i];
			if ("recharge".equals(method) || "usercenter".equals(method)
					|| "logout".equals(method) || "showFloatWindow".equals(method)) {
				result[i] = true;
			} else if ("realNameRegister".equals(method)) {
				result[i] = this instanceof IRealNameSdkAdapter;
			} else if ("addictionPrevention".equals(method)) {
				result[i] = this instanceof IAddictionPrevention;
			} else {
				result[i] = false;
			}
		}
		return result;
	}

	/**
	 * 获取指纹：平台的设备id，成功回调 "finger_print"，失败回调 "err_message"
	 */
	public void getGyyxLifeFingerprint(final GyyxListener listener) {
		new Thread() {
			public void run() {
				String fingerPrint = null;
				try {
					// If mConfig is still null this throws inside the try, so the listener gets
					// the 1002 error; a null result from pushGMDI is reported the same way.
					fingerPrint = new GCustomer(mContext, mConfig.getAppId(), mConfig.getAppKey(),
							mConfig.getPlatformIdMd5()).pushGMDI();
				} catch (Exception e) {
					Log.e("----->", "finger print fail", e);
				}
				if (fingerPrint == null) {
					postError(listener, "1002", "获取指纹失败");
					return;
				}
				final Bundle bundle = new Bundle();
				bundle.putString("finger_print", fingerPrint);
				baseHandler.post(new Runnable() {
					public void run() {
						listener.onComplete(bundle);
					}
				});
			}
		}.start();
	}

	/**
	 * 显示用户中心（悬浮菜单），listener 可为 null
	 */
	public void showUserCenterGYApp(final Activity activity, final GyyxListener listener) {
		// Runs on the activity's UI thread, and onComplete receives a null Bundle, so listeners
		// must not dereference it.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				getMobile(activity).showFloat(activity);
				if (listener != null) {
					listener.onComplete(null);
				}
			}
		});
	}

	/**
	 * 上传登录信息（角色、区服），后台线程上传，结果不回调
	 */
	public void uploadLoginMessage(Activity activity, Map params) {
		// Caller values are turned into text and app_id/extend_id from mConfig override same-named
		// keys; this runs on the calling thread, so mConfig must already be set.
		final HashMap<String, String> param = new HashMap<String, String>();
		for (Object key : params.keySet()) {
			param.put(String.valueOf(key), String.valueOf(params.get(key)));
		}
		param.put("app_id", mConfig.getAppId());
		param.put("extend_id", mConfig.getExtendId());
		new Thread() {
			public void run() {
				try {
					RestResult restResult = NetHelper.gyyxApiRequest("POST", URL_LOGIN_LOG,
							UrlHelper.encodeQueryString(param));
					Log.i("----->", "login log: " + restResult.getStatusCode() + " " + restResult.getContent());
				} catch (Exception e) {
					Log.e("----->", "login log fail", e);
				}
			}
		}.start();
	}

	/**
	 * 平台的实名信息（阻塞）；没有实名信息或身份证号不是18位身份证号时返回 null，请求失败抛异常
	 */
	public JSONObject getUserIdentity(String userId) throws Exception {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("user_id", userId);
		RestResult restResult = NetHelper.gyyxApiRequest("GET", URL_USER_IDENTITY,
				UrlHelper.encodeQueryString(param));
		// 404 means no identity is stored and returns null; any other non-200 or empty body
		// throws, so callers can tell failure from absence.
		if (restResult.getStatusCode() == 404) {
			return null;
		}
		if (restResult.getStatusCode() != 200 || restResult.getContent() == null) {
			throw new Exception("user identity: " + restResult.getStatusCode() + " " + restResult.getContent());
		}
		JSONObject identity = new JSONObject(restResult.getContent());
		// A missing id_number becomes "" through optString, fails the format check in getAge and
		// yields null; an age of 0 still passes.
		return getAge(identity.optString("id_number")) < 0 ? null : identity;
	}

	/**
	 * 18位身份证号的周岁（第7-14位为出生日期 yyyyMMdd，算到今天），不是身份证号返回 -1
	 */
	public static int getAge(String idNumber) {
		// Exactly 17 digits then a digit or X/x; anything else, including null, returns -1 before
		// parsing.
		if (idNumber == null || !idNumber.matches("\\d{17}[\\dXx]")) {
			return -1;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible dates, so digits like 20001332 throw
		// ParseException and return -1 instead of rolling over.
		format.setLenient(false);
		Calendar birth = Calendar.getInstance();
		try {
			birth.setTime(format.parse(idNumber.substring(6, 14)));
		} catch (ParseException e) {
			return -1;
		}
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// Month*100+day orders days within a year: today at month index 2 day 1 gives 201, a
		// birthday at index 4 day 20 gives 420, and 201 < 420 subtracts one year because the
		// birthday has not come yet.
		if (today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH)
				< birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return age;
	}

	public void stopGYApp() {
		// Uses the static activity GyyxMobile last stored, not one passed by the caller.
		getMobile(GyyxMobile.activity).pause();
	}

	public void restartGYApp(Activity activity) {
		getMobile(activity).resume(activity);
	}

	public void activityResultGYApp(Activity activity, int requestCode, int resultCode, Intent data) {
		// 本平台没有需要处理的 activity 结果
		Log.i("----->", "activityResult " + requestCode + " " + resultCode);
	}

	public void onNewIntentGYApp(Intent intent) {
		// 本平台没有需要处理的 intent
		Log.i("----->", "onNewIntent " + intent);
	}

	// 已创建的 GyyxMobile 单例
	private GyyxMobile getMobile(Activity activity) {
		// Returns the existing instance; only when none exists is one created with empty ids and
		// orientation 0.
		return GyyxMobile.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id);
	}

	/**
	 * Bundle keys code and err_message match what GyyxListener expects; delivery is posted to the
	 * main thread.
	 */
	private void postError(final GyyxListener listener, String code, String message) {
		final Bundle bundle = new Bundle();
		bundle.putString("code", code);
		bundle.putString("err_message", message);
		baseHandler.post(new Runnable() {
			public void run() {
				listener.onError(bundle);
			}
		});
	}
}

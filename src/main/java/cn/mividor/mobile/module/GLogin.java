/*
 * Drives the SDK's login flows: a device (anonymous) login, an account-and-password login with an
 * optional captcha, and handlers that process login and user-info results. Dialogs built by
 * showAccountActivity and accountNorLogin start network calls on worker threads. Those calls
 * report back through Message objects sent either to the caller's Handler or to the private
 * handlerGLogin, whose switch updates the UI and chains to the next step. showAccountActivity must
 * run before the device-login path, because it stores the activity, handler, listener, orientation
 * and dialog that handlerGLogin, gameCallback and showFastloginPostiveRef later read. Access
 * tokens are AES-encrypted with the client key, Base64-encoded and stored under "token" in the
 * "TokenPref" preferences, which also hold the counters and timestamps that decide when the
 * register or bind prompts appear. A captcha image and the first segment of its cookie share slot
 * 0 of two parallel lists, and the login request reads that cookie.
 */
package cn.mividor.mobile.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.DeviceInfo;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.RestResultCookie;
import cn.mividor.mobile.utils.StorageUtil;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.GyFastLoginPostiveRefActivity;
import cn.mividor.mobile.view.GyRegisterActivity;
import cn.mividor.mobile.view.GyScreenShotActivity;
import cn.mividor.mobile.view.floating.GyyxFloatUserAccount;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GLogin
{
	private static final String RESPONSE_TYPE = "code";
	private static final String DISPLAY_STRING = "mobile";
	private static final String REDIRECT_URI = "gyconnect://success";
	private static MD5 md5 = new MD5();
	/**
	 * Sent as the scope field of the password grant in normalLogin.
	 */
	private String scopes = "userinfo.basic";
	/**
	 * The five device* fields are captured by the four-argument showAccountActivity and read later
	 * by the no-argument overload, handlerGLogin, gameCallback, showFastloginPostiveRef and
	 * deviceLoginSuccessCallback; they stay null or zero until that method has run once.
	 */
	private GyyxListener deviceListener;
	private Activity deviceActivity;
	private Handler deviceHandler;
	private int deviceOrientation;
	private Dialog deviceDialog;
	private String token;
	private Util util;

	/**
	 * Holds at most one captcha bitmap, in slot 0, kept in step with bitCookie; accountNorLogin's
	 * first fetch adds it and later fetches replace it, always while holding the bitmapList lock.
	 */
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
	/**
	 * Progress bar of whichever dialog was built last, because both dialog builders reassign it;
	 * handlerGLogin and the click handlers show and hide it.
	 */
	private ProgressBar pbLoading;
	/**
	 * Holds the part of the captcha response cookie before the first ';', which normalLogin sends
	 * as the Cookie header; stays empty until the first captcha fetch succeeds.
	 */
	private List<String> bitCookie = new ArrayList<String>();
	private String clientId;
	private String clientKey;
	private String extendId;
	private AppHelper apphelper;
	private GPassWord gPassWord;

	/**
	 * Stores the client credentials used in every signed request and creates the GPassWord helper
	 * with the same three values; no network or UI work happens here.
	 */
	public GLogin(String clientId, String clientKey, String extendId)
	{

		this.clientId = clientId;
		this.clientKey = clientKey;
		this.extendId = extendId;
		gPassWord = new GPassWord(clientId, clientKey, extendId);
	}

	/**
	 * 写入登陆日志
	 * 
	 * @param Code
	 * @param activity
	 * @param type
	 */
	public void writePhoneLog(String Code, Activity activity, String type)
	{
		// Builds the device report sent after login. type picks both the key under which Code is
		// stored and the endpoint: "authCode" stores it as authorize_code and "accessToken" stores
		// it as accessToken; any other type fills the map but sends nothing.
		HashMap<String, String> param = new HashMap<String, String>();
		// The MAC address comes from the shared GyyxMobile.activity rather than the activity
		// argument, which is used only for the screen metrics below.
		WifiInfo wifiInfo = AppHelper.getWifiInfo(GyyxMobile.activity);
		String deviceCode = wifiInfo.getMacAddress();
		if (type.equals("authCode"))
		{
			param.put("authorize_code", Code);
		}
		if (type.equals("accessToken"))
		{
			param.put("accessToken", Code);
		}
		param.put("client_id", this.clientId);
		param.put("device_code", deviceCode);
		param.put("device_model", Build.MODEL);
		param.put("os_type", "Android");
		param.put("os_version", Build.VERSION.RELEASE);
		param.put("operators", "");
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Resolution is width*height in pixels, e.g. a 1080 by 1920 display gives "1080*1920".
		param.put("resolution", new StringBuilder().append(dm.widthPixels).append("*").append(dm.heightPixels).toString());
		if (type.equals("authCode"))
		{
			// The response is not read here; handleLoginSuccess calls this method from its worker
			// thread rather than the main thread.
			NetHelper.gyyxHttpsApiRequest("POST", "https://ssl.passport.example/oauth2/inforecord/PhoneInfo", UrlHelper.encodeQueryString(param));
		}
		if (type.equals("accessToken"))
		{
			NetHelper.gyyxHttpsApiRequest("POST", "https://ssl.passport.example/oauth2/inforecord/PhoneInfoByToken", UrlHelper.encodeQueryString(param));
		}
	}

	/**
	 * 处理用户信息返回，提示欢迎并按需弹出绑定账号提示
	 * 
	 * @param msg
	 * @param listener
	 */
	public Map<String, String> handleUserComplete(final Activity activity, Message msg, final GyyxListener listener,
			final int orientation)
	{
		// Expects msg.obj to be a JSONObject with code, type and account. The returned map carries
		// code and type, or two empty strings when parsing fails. Because a missing key aborts the
		// rest of the block, a missing account still leaves the listener called but skips the
		// toast, the time record and the prompt.
		Map<String, String> map = new HashMap<String, String>();
		try
		{
			JSONObject json = (JSONObject) msg.obj;
			Bundle bundle = new Bundle();
			bundle.putString("code", json.getString("code"));
			map.put("code", json.getString("code"));
			map.put("type", json.getString("type"));
			// The listener receives only the code, before the toast and the preference update.
			listener.onComplete(bundle);
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "gy_welcome") + json.getString("account"),
					Toast.LENGTH_LONG).show();
			SharedPreferences settings = activity.getSharedPreferences("TokenPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// For auto and findcode users, the time of the first such login is recorded once and
			// never overwritten here; isShowReg measures the gap from it.
			if (json.getString("type").equalsIgnoreCase("auto") || (json.getString("type").equalsIgnoreCase("findcode")))
			{
				if (settings.getLong("time", 0) == 0L)
				{
					editor.putLong("time", (new Date()).getTime());
				}
			}
			editor.commit();
			// The time was just stored if it was unset, so the very first auto login never
			// prompts; a later one at least 14,400,000 ms (4 hours) after it does.
			if (isShowReg(json.getString("type"), activity))
			{
				final Dialog dialog = new Dialog(activity, RHelper.getStyleResIDByName(activity, "gyyx_dialog_white"));
				dialog.setContentView(RHelper.getLayoutResIDByName(activity, "gy_dialog_account_reg"));
				Button btnBind = (Button) dialog.findViewById(RHelper.getIdResIDByName(activity, "btn_bind"));
				Button btnSkip = (Button) dialog.findViewById(RHelper.getIdResIDByName(activity, "btn_skip"));
				btnBind.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						dialog.dismiss();
						GyyxMobile gyyxMobile = GyyxMobile.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id);
						// Bind starts the positive-registration flow through the GyyxMobile
						// singleton, passing the static postivelistener and md5 extend id.
						gyyxMobile.positive(orientation, GyyxMobile.postivelistener);
					}
				});
				btnSkip.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						dialog.dismiss();
					}
				});
				Window dialogWindow = dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				// TYPE_SYSTEM_ERROR makes this a system-level window rather than one tied to the
				// activity's window.
				lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
				lp.format = PixelFormat.RGBA_8888;
				lp.height = Util.getInt(activity, 300);
				lp.width = Util.getInt(activity, 460);
				dialogWindow.setAttributes(lp);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		} catch (JSONException e)
		{
			map.put("code", "");
			map.put("type", "");
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "error_data_format"), Toast.LENGTH_LONG).show();
		}
		return map;
	}

	/**
	 * 查看是否显示验证码
	 * 
	 * @param activity
	 * @param msg
	 */
	public void handleIsShowVerify(Activity activity, Message msg)
	{
		try
		{
			// msg.obj must be a DialogResult. A null json, which isShowVerify sends when the
			// request yields no content or a non-200 status, shows the captcha row, and so does
			// isshow true; only an explicit isshow false hides it.
			DialogResult dialogResult = (DialogResult) msg.obj;
			JSONObject json = dialogResult.json;
			RelativeLayout rllayoutVerifi = (RelativeLayout) dialogResult.dialog
					.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "layout_account_verify"));
			if (json != null && !json.getBoolean("isshow"))
			{
				rllayoutVerifi.setVisibility(View.GONE);
			} else
			{
				rllayoutVerifi.setVisibility(View.VISIBLE);
				// Showing the row also draws the cached bitmap from bitmapList into the image
				// view.
				handleShowVerify(activity, msg);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 登陆失败处理，弹出登陆失败提示，用户重新登陆，刷新验证码
	 * 
	 * @param msg
	 * @param activity
	 * @param handler
	 * @param listener
	 */
	public void handleLoginFail(final Activity activity, Message msg, final Handler handler, final GyyxListener listener)
	{
		try
		{
			// msg.obj is the DialogResult from normalLogin's non-200 branch. The password is
			// cleared and focus returns to the account field. A fresh captcha is fetched on a
			// worker thread, and NORMAL_VERIFY is then sent to the caller's handler with a
			// json-less DialogResult to redraw it.
			final DialogResult loginResult = (DialogResult) msg.obj;
			JSONObject json = loginResult.json;
			final Dialog dialog = loginResult.dialog;
			EditText editTextAccount = (EditText) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_account"));
			EditText editTextPwd = (EditText) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_pwd"));
			EditText editTextVerify = (EditText) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_verify"));
			ImageView imageVerify = (ImageView) dialog.findViewById(RHelper.getIdResIDByName(activity, "gy_image_verify"));
			editTextAccount.requestFocus();
			editTextPwd.setText("");
			new Thread()
			{
				public void run()
				{
					GetVerifyImage();
					DialogResult dialogResult = new DialogResult(dialog, null);
					Message message = handler.obtainMessage(GyyxConfig.NORMAL_VERIFY, dialogResult);
					handler.sendMessage(message);
				}
			}.start();
			// isshow is read as a string, so the text "true" or a JSON boolean true (whose
			// getString gives "true") shows the server's description; anything else shows a fixed
			// message.
			if ("true".equals(json.getString("isshow")))
			{
				Toast.makeText(activity, json.getString("description"), Toast.LENGTH_LONG).show();
			} else
			{
				Toast.makeText(activity, "登录失败，请您重新登录", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e)
		{
			// Any failure here, including a missing isshow or description key, falls back to the
			// data-format toast; the captcha refresh has already started by then.
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "error_data_format"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 登陆成功，将token写入SP
	 * 
	 * @param msg
	 * @param activity
	 * @param handler
	 * @param listener
	 */
	public void handleLoginSuccess(final Activity activity, Message msg, final Handler handler, final GyyxListener listener)
	{
		try
		{
			// msg.obj is the DialogResult that normalLogin sends with completeCode on HTTP 200.
			// The work runs on a new thread: it stores the encrypted token and login_log_code,
			// sends LOGIN_GETTOKEN with the plain token and pushId to the caller's handler, writes
			// the phone log, and finally dismisses the dialog.
			final DialogResult loginResult = (DialogResult) msg.obj;
			final JSONObject json = loginResult.json;
			final Dialog dialog = loginResult.dialog;
			new Thread()
			{
				public void run()
				{
					try
					{
						String accessToken = json.getString("access_token");
						AppHelper.logD("yuanzhi：accessToken");
						SharedPreferences settings = activity.getSharedPreferences("TokenPref", Context.MODE_PRIVATE);
						// pushId defaults to "-1" when none has been saved, the same default
						// gameCallback uses.
						String pushId = settings.getString("pushId", "-1");
						SharedPreferences.Editor editor = settings.edit();
						// The stored token is AES-encrypted with clientKey and then
						// Base64-encoded; writeTokenToSp stores it the same way, so anything
						// reading "token" must undo both steps with the same key.
						editor.putString("token",
								Base64.encode(Aes.encrypt(accessToken.getBytes("UTF-8"), GLogin.this.clientKey)));
						AppHelper.logD("aes: token saved");
						editor.putString("loginLogCode", json.getString("login_log_code"));
						editor.commit();
						Bundle bundle = new Bundle();
						bundle.putString("token", accessToken);
						bundle.putString("pushId", pushId);
						Message msg = new Message();
						msg.setData(bundle);
						msg.what = GyyxConfig.LOGIN_GETTOKEN;
						handler.sendMessage(msg);
						writePhoneLog(accessToken, activity, "accessToken");
						if (dialog != null)
						{
							dialog.dismiss();
						}
					} catch (Exception e)
					{
						// A missing access_token or login_log_code, or a failure in encryption or
						// logging, sends what 13 with the error key instead; steps that finished
						// before the failing one are not undone.
						handler.obtainMessage(13, "error_data_format").sendToTarget();
					}
				}
			}.start();
		} catch (Exception e)
		{
			Toast.makeText(activity, RHelper.getStringResNameByName(activity, "error_data_format"), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 显示验证码
	 * 
	 * @param activity
	 * @param msg
	 */
	public void handleShowVerify(final Activity activity, Message msg)
	{
		try
		{
			// Draws slot 0 of bitmapList. If no captcha has been fetched yet, the get throws and
			// the exception is only printed, leaving the image unchanged.
			final DialogResult dialogResult = (DialogResult) msg.obj;
			ImageView imageVerify = (ImageView) dialogResult.dialog
					.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_image_verify"));
			AppHelper.logD("onclick validateCode");
			imageVerify.setImageBitmap(bitmapList.get(0));
			imageVerify.invalidate();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 暗中登陆
	 * 
	 * @param activity
	 * @param handler
	 * @return
	 */
	public String fastLogin(Activity activity, Handler handler)
	{
		// Performs the device-grant login on the calling thread and returns the access token. On
		// any failure it returns "" after posting QUICKLOGIN_FAILED with an error key to handler.
		String token = "";
		WifiInfo wifiInfo = AppHelper.getWifiInfo(activity);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("grant_type", "device");
		param.put("client_id", this.clientId);
		param.put("client_secret", this.clientKey);
		param.put("scope", "userinfo.basic");
		param.put("i", this.extendId);
		param.put("md5_extend_id", GyyxMobile.md5_extend_id);
		param.put("unique_id", wifiInfo.getMacAddress());
		// Timestamp in whole seconds, e.g. 1234567 ms gives "1234".
		param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
		// The signature covers only the parameters present at this point, so sign and sign_type
		// are put after it is computed; any field that must be signed has to be added before this
		// call.
		param.put("sign", MD5.sign(
				"/oauth2/token/anonymouslogin/?"
						+ UrlHelper.signString(param),
				"YOUR_SIGN_KEY", "UTF-8"));
		param.put("sign_type", GyyxConfig.SIGN_TYPE);
		RestResult restResult = NetHelper.gyyxHttpsApiRequest("POST", "https://ssl.passport.example/oauth2/token/anonymouslogin/",
				UrlHelper.encodeQueryString(param));
		if (restResult.getContent() == null)
		{
			Message message = handler.obtainMessage(GyyxConfig.QUICKLOGIN_FAILED, "error_request");
			handler.sendMessage(message);
		} else
		{
			try
			{
				JSONObject json = new JSONObject(restResult.getContent());
				if (restResult.getStatusCode() == 200)
				{
					Log.i("----->", "333333333333");
					token = json.getString("access_token");
				} else
				{
					// A non-200 body's error code is lowercased and prefixed, e.g.
					// "Invalid_Client" becomes "error_invalid_client"; a body without error falls
					// to the data-format branch.
					String error = json.getString("error").toLowerCase();
					Message message = handler.obtainMessage(GyyxConfig.QUICKLOGIN_FAILED, "error_" + error);
					handler.sendMessage(message);
				}
			} catch (JSONException e)
			{
				Message message = handler.obtainMessage(GyyxConfig.QUICKLOGIN_FAILED, "error_data_format");
				handler.sendMessage(message);
			}
		}
		return token;
	}

	/**
	 * 获取用户信息
	 * 
	 * @param accesstoke
	 * @param completeCode
	 * @param failedCode
	 * @param bundle
	 * @param handler
	 */
	public void getUserInfoV2(String accesstoke, int completeCode, int failedCode, Bundle bundle, Handler handler)
	{
		// completeCode decides what gets reported. For LOGIN_USER_INFO_COMPLETE, success is only
		// logged, request and parse failures are dropped, and a non-200 with invalid_token is only
		// logged; any other non-200 error is still sent as failedCode. For every other
		// completeCode, each outcome reaches handler.
		try
		{
			HashMap<String, String> header = new HashMap<String, String>();
			// Builds the Bearer header, e.g. token abc gives "Bearer abc".
			header.put("Authorization", MessageFormat.format("{0} {1}", "Bearer", accesstoke));
			RestResult restResult = NetHelper.gyyxHttpsApiRequest("GET", "https://ssl.passport.example/oauth2/v2/user/basic", "", header);
			if (restResult.getContent() == null)
			{
				Message message = handler.obtainMessage(failedCode, "error_request");
				if (completeCode != GyyxConfig.LOGIN_USER_INFO_COMPLETE)
				{
					handler.sendMessage(message);
				}
			} else
			{
				JSONObject json = new JSONObject(restResult.getContent());
				if (restResult.getStatusCode() == 200)
				{
					Message message = handler.obtainMessage(completeCode, json);
					if (bundle != null)
					{
						// When the caller supplies a bundle, it is attached as the message data
						// next to the parsed json.
						message.setData(bundle);
					}
					if (completeCode != GyyxConfig.LOGIN_USER_INFO_COMPLETE)
					{
						handler.sendMessage(message);
					} else
					{
						Log.i("----->", "login get： " + json.toString());
					}
				} else
				{
					if ((completeCode == GyyxConfig.LOGIN_USER_INFO_COMPLETE) && (json.getString("error").equalsIgnoreCase("invalid_token")))
					{
						Log.e("GYYX_SDK", "换取用户信息出错" + restResult.getStatusCode());
					} else
					{
						Message message = handler.obtainMessage(failedCode, "error_" + json.getString("error").toLowerCase());
						handler.sendMessage(message);
					}
				}
			}
		} catch (JSONException e)
		{
			Message message = handler.obtainMessage(failedCode, "error_data_format");
			if (completeCode != GyyxConfig.LOGIN_USER_INFO_COMPLETE)
			{
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * 根据token获取用户信息
	 * 
	 * @param accesstoken
	 * @return
	 */
	public static JSONObject getUserInfoBasic(String accesstoken)
	{
		// Static and run on the calling thread. It returns the parsed body whatever the status
		// code, so an error response also comes back as a JSONObject; the result is null only when
		// there is no content or the content is not JSON.
		JSONObject jsonObject = null;
		try
		{
			HashMap<String, String> header = new HashMap<String, String>();
			header.put("Authorization", MessageFormat.format("{0} {1}", "Bearer", accesstoken));
			RestResult restResult = NetHelper.gyyxHttpsApiRequest("GET", "https://ssl.passport.example/oauth2/user/basic", "", header);
			if (restResult.getContent() == null)
			{
				jsonObject = null;

			} else
			{
				jsonObject = new JSONObject(restResult.getContent());
			}
		} catch (JSONException e)
		{
			jsonObject = null;
		}
		return jsonObject;
	}

	/**
	 * 手机快速登录
	 */
	public void showAccountActivity()
	{
		// Reopens the account dialog with the values stored by the last four-argument call; before
		// any such call they are null or zero.
		showAccountActivity(deviceActivity, deviceOrientation, deviceListener, deviceHandler);
	}

	/**
	 * 切换账号登录
	 * 
	 * @param activity
	 * @param orientation
	 * @param listener
	 * @param handler
	 */
	public void showAccountActivity(final Activity activity, final int orientation, final GyyxListener listener,
			final Handler handler)
	{
		// Stores the arguments for the later device-login steps, which run from handlerGLogin
		// without these values being passed along.
		deviceActivity = activity;
		deviceHandler = handler;
		deviceListener = listener;
		deviceOrientation = orientation;
		final Dialog dialog = new Dialog(activity, RHelper.getStyleResIDByName(activity, "gyyx_dialog_white"));
		// deviceDialog is later dismissed by handlerGLogin on device-login failure, by
		// showFastloginPostiveRef and by gameCallback.
		deviceDialog = dialog;
		dialog.setContentView(RHelper.getLayoutResIDByName(activity, "gy_activity_account"));
		final TextView btnFindPwd = (TextView) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "tv_login_find_code"));
		final TextView btnContact = (TextView) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "tv_login_contact"));
		btnFindPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		btnContact.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		LinearLayout ll_login = (LinearLayout) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "ll_login_btn"));
		Button btnQuickLogin = (Button) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "btn_quick_login"));
		Button btnAccountLogin = (Button) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "btn_account_login"));
		Button btnAccountReg = (Button) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "btn_account_register"));
		final EditText etUsername = (EditText) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_account"));
		final EditText etPassword = (EditText) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_pwd"));
		pbLoading = (ProgressBar) dialog.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "pb_loading"));
		pbLoading.setVisibility(View.GONE);
		// Tapping the layout background hides the soft keyboard.
		ll_login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		btnContact.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				GyyxMobile gyyxMobile = GyyxMobile.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id);
				gyyxMobile.getCustomer().intentToView(false);
			}
		});
		btnFindPwd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// Find-password here uses the static GyyxMobile.gPassWord; accountNorLogin uses
				// this object's own gPassWord.
				GyyxMobile.gPassWord.findPwd(activity, orientation, listener, handler);
			}
		});
		btnQuickLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Quick login shows the spinner and hands off to deviceLogin; the dialog stays
				// open until a handlerGLogin case closes it or hides the spinner.
				GLogin.this.pbLoading.setVisibility(View.VISIBLE);
				GLogin.this.deviceLogin(activity);
			}
		});
		btnAccountLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				final String username = etUsername.getText().toString().trim();
				final String userPwd = etPassword.getText().toString().trim();
				// Both fields are trimmed first, so input made only of whitespace counts as empty
				// and no request is sent.
				if (TextUtils.isEmpty(userPwd) || TextUtils.isEmpty(username))
				{
					Toast.makeText(activity, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
				} else
				{
					GLogin.this.pbLoading.setVisibility(View.VISIBLE);
					new Thread()
					{
						public void run()
						{
							// Runs normalLogin on a worker thread; its finally block posts
							// NORMAL_LOGIN_EXCEPTION, so handlerGLogin hides the spinner whatever
							// the result.
							GLogin.this.normalLogin(activity, dialog, GyyxConfig.LOGIN_USER_LOGIN_SUCCESS, username, userPwd, "", handler);
						}
					}.start();
				}
			}
		});
		btnAccountReg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Register opens GyRegisterActivity with urlType 1, then closes this dialog.
				GLogin.this.getAuthorizationCode(activity, 1, orientation, listener);
				dialog.dismiss();
			}
		});
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
		lp.format = PixelFormat.RGBA_8888;
		lp.height = Util.getInt(activity, 320);
		lp.width = Util.getInt(activity, 460);
		dialogWindow.setAttributes(lp);
		dialog.setCancelable(true);
		// Only cancelling, for example with the back key, reports onCancel; dismiss does not fire
		// the cancel listener, and outside touches are disabled below.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				listener.onCancel();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * 快速登陆
	 * 
	 * @param activity
	 */
	private void deviceLogin(Activity activity)
	{
		// Moves the network call off the calling thread; the result comes back only through
		// handlerGLogin.
		new Thread()
		{
			public void run()
			{
				GLogin.this.deviceLoginNetWork(activity);
			}
		}.start();
	}

	public void deviceLoginNetWork(Activity activity)
	{
		// Posts the v2 device-grant request and routes the outcome to handlerGLogin. A null
		// result, status 0 or no content becomes DEVICE_LOGIN_EXCEPTION. Status 200 passes the raw
		// body on as DEVICE_LOGIN_SUCCESS, and any other status becomes DEVICE_LOGIN_FAIL, which
		// opens the screenshot activity.
		HashMap<String, String> param = new HashMap<>();
		param.put("grant_type", "device");
		param.put("client_id", this.clientId);
		param.put("client_secret", this.clientKey);
		param.put("scope", "userinfo.basic");
		param.put("i", this.extendId);
		param.put("md5_extend_id", GyyxMobile.md5_extend_id);
		param.put("mac_address", DeviceInfo.getMacAddr(activity));
		param.put("imei", DeviceInfo.getImei(activity));
		param.put("ios_id", "");
		param.put("timestamp", String.valueOf(System.currentTimeMillis() / (1000L)));
		// As in fastLogin, the signature is computed over the parameters present at this point, so
		// sign_type is added afterwards and is not covered.
		param.put("sign",
				MD5.sign("/oauth2/v2/token/AnonymousLogin/?" + UrlHelper.signString(param),
						"YOUR_SIGN_KEY", "UTF-8"));
		param.put("sign_type", "MD5");

		RestResult restResult = NetHelper.gyyxHttpsApiRequest("POST", "https://ssl.passport.example/oauth2/v2/token/AnonymousLogin/",
				UrlHelper.encodeQueryString(param));

		if (restResult == null || restResult.getStatusCode() == 0 || restResult.getContent() == null)
		{
			handlerGLogin.obtainMessage(DEVICE_LOGIN_EXCEPTION).sendToTarget();
		} else
		{
			if (restResult.getStatusCode() == 200)
			{
				deviceLoginSuccess(restResult.getContent());
			} else
			{
				handlerGLogin.obtainMessage(DEVICE_LOGIN_FAIL).sendToTarget();
			}
		}
	}

	private void deviceLoginSuccess(String result)
	{
		// Hands the response body to the handler's thread, where deviceLoginSuccessCallback reads
		// preferences and the stored device fields.
		handlerGLogin.obtainMessage(DEVICE_LOGIN_SUCCESS, result).sendToTarget();
	}

	/**
	 * These are what codes for handlerGLogin. Java rejects duplicate case labels, so these four
	 * values cannot equal GyyxConfig.NORMAL_VERIFY or IS_SHOW_VERIFY, which share the same switch.
	 */
	protected static final int DEVICE_LOGIN_EXCEPTION = 3;
	protected static final int NORMAL_LOGIN_EXCEPTION = 4;
	private static final int DEVICE_LOGIN_FAIL = 1;
	private static final int DEVICE_LOGIN_SUCCESS = 2;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs GLogin, and every case below runs on that thread.
	 */
	private Handler handlerGLogin = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case DEVICE_LOGIN_FAIL:
				// Failure closes the account dialog, gives GyScreenShotActivity the caller's
				// handler, then opens that activity with urlType 1.
				GLogin.this.deviceDialog.dismiss();
				GyScreenShotActivity.setMobileHandler(deviceHandler);
				goToScreenShotActivity(deviceActivity, 1, deviceOrientation, deviceListener);
				break;
			case DEVICE_LOGIN_SUCCESS:
				GLogin.this.deviceLoginSuccessCallback((String) msg.obj);
				break;
			// NORMAL_LOGIN_EXCEPTION only hides the spinner; normalLogin sends it after every
			// attempt, including successful ones.
			case NORMAL_LOGIN_EXCEPTION:
				GLogin.this.pbLoading.setVisibility(View.GONE);
				break;
			case DEVICE_LOGIN_EXCEPTION:
				Toast.makeText(deviceActivity, "登陆失败，请重试", Toast.LENGTH_LONG).show();
				GLogin.this.pbLoading.setVisibility(View.GONE);
				break;
			// Captcha messages carry a DialogResult and are handled against GyyxMobile.activity,
			// not deviceActivity.
			case GyyxConfig.NORMAL_VERIFY:
				handleShowVerify(GyyxMobile.activity, msg);
				break;
			case GyyxConfig.IS_SHOW_VERIFY:
				handleIsShowVerify(GyyxMobile.activity, msg);
				break;
			// Any other code is treated as a failed login.
			default:
				Toast.makeText(deviceActivity, "登陆失败，请重试", Toast.LENGTH_LONG).show();
				GLogin.this.pbLoading.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void deviceLoginSuccessCallback(String result)
	{

		// Runs on handlerGLogin's thread. It stores the token, then looks up the user type on a
		// worker thread and posts the decision back through handlerGLogin. A findcode user goes
		// through fastLoginBranch; every other type, including "" from a failed lookup, ends in
		// gameCallback.
		SharedPreferences settings = this.deviceActivity.getSharedPreferences("TokenPref",
				Activity.MODE_PRIVATE);
		// showGiftInfo is read before the token is written and is only forwarded toward the
		// registration prompt.
		final boolean showGiftInfo = settings.getBoolean("showGiftInfo", false);
		final String accessToken = writeTokenToSp(result);
		// A body without access_token, or a failed encryption or write, aborts here with
		// DEVICE_LOGIN_EXCEPTION.
		if (accessToken == null)
		{
			handlerGLogin.obtainMessage(DEVICE_LOGIN_EXCEPTION).sendToTarget();
			return;
		}
		final String pushId = settings.getString("pushId", "-1");
		new Thread()
		{
			public void run()
			{
				final String type = GLogin.this.getUserTypeByToken(accessToken);
				handlerGLogin.post(new Runnable()
				{
					public void run()
					{
						if ("findcode".equals(type))
						{
							GLogin.this.fastLoginBranch(deviceActivity, accessToken, null, showGiftInfo);
						} else if ("phone".equals("type"))
						{
							gameCallback(accessToken, null, pushId);
						} else if ("custom".equals("type"))
						{
							gameCallback(accessToken, null, pushId);
						} else
						{
							gameCallback(accessToken, null, pushId);
						}
					}
				});

			}
		}.start();

	}

	/**
	 * 根据token获取用户类型
	 * 
	 * @param token
	 * @return
	 */
	private String getUserTypeByToken(String token)
	{
		// Returns the Type field of the v2 basic user info. It returns "" when there is no result,
		// the status is not 200, or the body lacks Type. The map sits where getUserInfoV2 passes
		// its headers, so scope travels next to the Bearer Authorization.
		String type = "";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("scope", "userinfo.basic");
		param.put("Authorization", MessageFormat.format("{0} {1}", "Bearer", token));
		RestResult restResult = NetHelper.gyyxHttpsApiRequest("GET", "https://ssl.passport.example/oauth2/v2/user/basic/", "", param);
		if (restResult != null)
		{
			if (restResult.getStatusCode() == 200)
			{
				try
				{
					JSONObject json = new JSONObject(restResult.getContent());
					type = json.getString("Type");
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}
		return type;
	}

	/**
	 * Decides from fastLoginCount whether a findcode user goes straight into the game or sees the
	 * registration prompt. Count 0: set it to 1, record the time and call gameCallback. Count 1:
	 * set it to 2, record the time and prompt. Count 2: prompt only if more than 21,600,000 ms (6
	 * hours) have passed since the recorded time, e.g. 7 hours gives 25,200,000 and prompts;
	 * otherwise call gameCallback. The count and time are not updated at 2, so every login after
	 * that gap prompts.
	 */
	private void fastLoginBranch(Activity activity, String token, Bitmap bitmap, boolean showGiftInfo)
	{
		SharedPreferences settings = activity.getSharedPreferences("TokenPref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int loginCount = settings.getInt("fastLoginCount", 0);
		String pushId = settings.getString("pushId", "-1");
		switch (loginCount)
		{
		case 0:
			editor.putInt("fastLoginCount", 1);
			editor.putLong("firstFastLoginTime", System.currentTimeMillis());
			editor.commit();
			gameCallback(token, bitmap, pushId);
			return;
		case 1:
			editor.putInt("fastLoginCount", 2);
			editor.putLong("firstFastLoginTime", System.currentTimeMillis());
			editor.commit();
			this.showFastloginPostiveRef(activity, token, bitmap, showGiftInfo);
			return;
		case 2:
			long oldTime = settings.getLong("firstFastLoginTime", 0);
			long nowTime = System.currentTimeMillis();
			if (nowTime - oldTime > 6 * 60 * 60 * 1000)
			{
				this.showFastloginPostiveRef(activity, token, bitmap, showGiftInfo);
			} else
			{
				gameCallback(token, bitmap, pushId);
			}
			return;

		default:
			break;

		}

		settings.getString("token", "");

	}

	/**
	 * 正式登陆
	 */
	public void showFastloginPostiveRef(Activity activity, String token, Bitmap bitmap, boolean showGiftInfo)
	{

		// The listener reaches the new activity through a static setter. Credentials, orientation
		// and urlType 2 travel in the GAuth extra, along with the token and showGiftInfo.
		GyFastLoginPostiveRefActivity.setMobileListener(GLogin.this.deviceListener);
		Intent intent = new Intent();
		GAuth gAuth = new GAuth(activity);
		gAuth.setClientId(clientId);
		gAuth.setClientKey(clientKey);
		gAuth.setExtendId(extendId);
		gAuth.setUrlType(2);
		gAuth.setOrientation(deviceOrientation);
		intent.setClass(activity, GyFastLoginPostiveRefActivity.class);
		intent.putExtra("showGiftInfo", showGiftInfo);
		intent.putExtra("token", token);
		intent.putExtra("gAuth", gAuth);
		// The account dialog is dismissed before the activity starts; deviceDialog is only set by
		// showAccountActivity, which therefore has to have run.
		deviceDialog.dismiss();
		activity.startActivity(intent);
	}

	/**
	 * 登陆成功后，将token给游戏方
	 * 
	 * @param token
	 */
	private void gameCallback(final String token, final Bitmap bitmap, final String pushID)
	{
		// Delivers the token and pushId to the game's listener and closes the account dialog; a
		// null pushId becomes "-1". When no bitmap is given, the account bitmap is built on a
		// worker thread and shown as a floating view through deviceHandler.
		Bundle values = new Bundle();
		values.putString("token", token);
		if (pushID != null)
		{
			values.putString("pushId", pushID);
		} else
		{
			values.putString("pushId", "-1");
		}
		if (deviceDialog != null)
		{
			deviceDialog.dismiss();
		}
		// onComplete runs after the dialog is dismissed and before the floating view appears.
		deviceListener.onComplete(values);
		if (bitmap == null)
		{
			new Thread()
			{
				public void run()
				{
					final Bitmap userBitmap = Util.getUserAccountBitmap(token, deviceActivity, extendId);
					deviceHandler.post(new Runnable()
					{
						public void run()
						{
							GyyxFloatUserAccount.showUserAccount(deviceActivity, userBitmap,
									"\u6B22\u8FCE\u56DE\u6765,");
						}
					});
				}
			}.start();
		}
	}

	/**
	 * 将token写入SP
	 * 
	 * @param result
	 */
	private String writeTokenToSp(String result)
	{
		// Parses the device-login body and stores access_token, encrypted and Base64-encoded,
		// under "token". It returns the plain token, or null if parsing, encryption or the edit
		// fails; commit is the last step, so nothing is written in that case.
		String token = null;
		try
		{
			JSONObject json = new JSONObject(result);
			token = json.getString("access_token");
			SharedPreferences settings = this.deviceActivity.getSharedPreferences("TokenPref",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("token", Base64.encode(Aes.encrypt(token.getBytes("UTF-8"), this.clientKey)));
			editor.commit();
		} catch (Exception e)
		{
			token = null;
		}
		return token;
	}

	private void goToScreenShotActivity(Activity activity, int urlType, int orientation, GyyxListener listener)
	{
		// Builds the GAuth extra for GyScreenShotActivity; unlike getAuthorizationCode it sets no
		// scopes and keeps the MAC address as DeviceInfo returns it.
		Intent intent = new Intent();
		intent.setClass(activity, GyScreenShotActivity.class);
		GAuth gauth = new GAuth(activity);
		gauth.setClientId(clientId);
		gauth.setExtendId(extendId);
		gauth.setOrientation(orientation);
		gauth.setClientKey(clientKey);
		gauth.setUrlType(urlType);
		gauth.setMacAddress(DeviceInfo.getMacAddr(activity));
		intent.putExtra("gauth", gauth);
		activity.startActivity(intent);
	}

	private void popupUserInfoActivity(final Activity activity)
	{
		// Starts GyScreenShotActivity with no extras, unlike goToScreenShotActivity.
		Intent intent = new Intent();
		intent.setClass(activity, GyScreenShotActivity.class);
		activity.startActivity(intent);
	}

	private boolean cacheScreenShot(final Activity activity)
	{
		// Captures the activity's decor view through its drawing cache at low quality and writes
		// it to screenShot.png in the app cache directory; returns true once the write call
		// completes.
		File file = new File(activity.getCacheDir() + "/screenShot.png");
		View v = activity.getWindow().getDecorView();
		v.setDrawingCacheEnabled(true);
		v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		Bitmap bitmap = v.getDrawingCache();
		StorageUtil.cacheBitmap(file, bitmap);
		return true;
	}

	/**
	 * 登陆界面
	 * 
	 * @param activity
	 * @param orientation
	 * @param listener
	 * @param handler
	 */
	public void accountNorLogin(final Activity activity, final int orientation, final GyyxListener listener,
			final Handler handler)
	{
		// Builds the account-and-password dialog. The captcha row starts hidden, and isShowVerify
		// shows or hides it when the account field loses focus. A captcha is fetched in the
		// background as soon as the dialog is set up, and tapping the image fetches a new one.
		// Login, find-password and register hand off as in showAccountActivity, and the back title
		// returns to that dialog.
		final Dialog dialog = new Dialog(activity, RHelper.getStyleResIDByName(activity, "gyyx_dialog_white"));
		dialog.setContentView(RHelper.getLayoutResIDByName(activity, "gy_activity_normallogin"));
		final RelativeLayout rlNormalLogin = (RelativeLayout) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "rl_normal_login"));
		Button btnLogin = (Button) dialog.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_nor_Login"));
		Button btnFindPwd = (Button) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "btn_find_pwd"));
		Button btnAccountReg = (Button) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "btn_account_register"));
		final EditText editAccount = (EditText) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_account"));
		ImageView image = (ImageView) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_image_verify"));
		RelativeLayout relativeLayout = (RelativeLayout) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "layout_account_verify"));
		TextView textViewBack = (TextView) dialog
				.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "tv_back_title"));
		// Stays hidden until the server says a captcha is needed for the typed account.
		relativeLayout.setVisibility(View.GONE);
		// Reassigning pbLoading makes the handlers below, and handlerGLogin, drive this dialog's
		// spinner from now on.
		pbLoading = (ProgressBar) dialog.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "pb_loading"));
		pbLoading.setVisibility(View.GONE);
		rlNormalLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
		textViewBack.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
				GLogin.this.showAccountActivity(activity, orientation, listener, handler);
			}
		});
		editAccount.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View arg0, boolean bfocus)
			{
				// Only losing focus triggers the check, so the captcha row updates after the user
				// leaves the account field.
				if (!bfocus)
				{
					GLogin.this.pbLoading.setVisibility(View.VISIBLE);
					new Thread()
					{
						public void run()
						{
							EditText editAccount = (EditText) dialog.findViewById(
									cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_account"));
							try
							{
								// isShowVerify posts IS_SHOW_VERIFY to handlerGLogin, which passes
								// the json to handleIsShowVerify.
								isShowVerify(dialog, GyyxConfig.IS_SHOW_VERIFY, editAccount.getText().toString(), handler);
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							// The spinner is hidden through the caller's handler whether or not
							// the check threw.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									GLogin.this.pbLoading.setVisibility(View.GONE);
								}
							});
						}
					}.start();
				}
			}
		});
		btnLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				GLogin.this.pbLoading.setVisibility(View.VISIBLE);
				new Thread()
				{
					public void run()
					{
						EditText editAccount = (EditText) dialog
								.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_account"));
						EditText EditPassword = (EditText) dialog
								.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_pwd"));
						EditText EditVerify = (EditText) dialog
								.findViewById(cn.mividor.mobile.utils.RHelper.getIdResIDByName(activity, "gy_verify"));
						// Fields are read on the worker thread and sent untrimmed; unlike the
						// account dialog, empty input is not blocked here.
						GLogin.this.normalLogin(activity, dialog, GyyxConfig.LOGIN_USER_LOGIN_SUCCESS, editAccount.getText().toString(),
								EditPassword.getText().toString(), EditVerify.getText().toString(), handler);
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								GLogin.this.pbLoading.setVisibility(View.GONE);
							}
						});
					}
				}.start();
			}
		});
		btnFindPwd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				dialog.dismiss();
				GLogin.this.gPassWord.findPwd(activity, orientation, listener, handler);
			}
		});
		btnAccountReg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				dialog.dismiss();
				GLogin.this.getAuthorizationCode(activity, 1, orientation, listener);
			}
		});
		image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new Thread()
				{
					public void run()
					{
						try
						{
							// Fetches a new captcha into slot 0, then redraws it through
							// handlerGLogin's NORMAL_VERIFY case.
							GetVerifyImage();
							DialogResult dialogResult = new DialogResult(dialog, null);
							Message message = handlerGLogin.obtainMessage(GyyxConfig.NORMAL_VERIFY, dialogResult);
							handlerGLogin.sendMessage(message);

						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		int height = 450;
		AppHelper.logD(display.densityDpi + "");
		// A high-density (240 dpi) screen gets height 470 instead of 450.
		if (display.densityDpi == DisplayMetrics.DENSITY_HIGH)
		{
			height = 470;
		}
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		lp.format = PixelFormat.RGBA_8888;
		lp.height = Util.getInt(activity, height);
		lp.width = Util.getInt(activity, 460);
		dialogWindow.setAttributes(lp);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				listener.onCancel();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		new Thread()
		{
			public void run()
			{
				try
				{
					// Initial captcha fetch. Only the first ';'-separated part of the cookie is
					// kept, e.g. "sid=abc; path=/" keeps "sid=abc". The bitmap and cookie are
					// written together under the bitmapList lock, so slot 0 of each list matches.
					RestResultCookie result = NetHelper.gyyxHttpsApiRequest("https://ssl.passport.example/oauth2/Captcha/Create");
					if (result != null)
					{
						String UrlCookie = result.getUrlCookie();

						String[] UrlCookieS = UrlCookie.split(";");

						Bitmap bit = result.getBit();
						synchronized (bitmapList)
						{
							// Adds on the first fetch and replaces afterwards, so each list holds
							// at most one entry.
							if (!bitmapList.isEmpty())
							{
								bitmapList.set(0, bit);
								bitCookie.set(0, UrlCookieS[0]);
							} else
							{
								bitmapList.add(bit);
								bitCookie.add(UrlCookieS[0]);
							}
						}
						DialogResult dialogResult = new DialogResult(dialog, null);
						Message message = handler.obtainMessage(GyyxConfig.NORMAL_VERIFY, dialogResult);
						handler.handleMessage(message);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}.start();
		// The dialog is shown while the captcha may still be loading.
		dialog.show();
	}

	/**
	 * Replaces the captcha bitmap and cookie in slot 0. It only replaces, so the lists must
	 * already hold an entry from accountNorLogin's first fetch; otherwise set throws, and the
	 * exception is caught and printed.
	 */
	private void GetVerifyImage()
	{
		try
		{
			RestResultCookie result = NetHelper.gyyxHttpsApiRequest("https://ssl.passport.example/oauth2/Captcha/Create");
			if (result != null)
			{
				String UrlCookie = result.getUrlCookie();

				String[] UrlCookieS = UrlCookie.split(";");

				Bitmap bit = result.getBit();
				synchronized (bitmapList)
				{
					bitmapList.set(0, bit);
					bitCookie.set(0, UrlCookieS[0]);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 普通登陆（账号密码登陆）
	 * 
	 * @param dialog
	 * @param completeCode
	 * @param account
	 * @param password
	 * @param handler
	 */
	public void normalLogin(Activity activity, Dialog dialog, int completeCode, String account, String password,
			String verifyCode, Handler handler)
	{
		try
		{
			// Signs and posts the password grant, then reports to the caller's handler. It sends
			// completeCode with a DialogResult on 200, LOGIN_USER_LOGIN_FAIL with the error body
			// on other statuses, and what 13 with an error key when there is no content or the
			// JSON is bad. It runs on the calling thread, and both dialogs call it from a worker
			// thread.
			HashMap<String, String> header = new HashMap<String, String>();
			HashMap<String, String> param = new HashMap<String, String>();
			WifiInfo wifiInfo = AppHelper.getWifiInfo(GyyxMobile.activity);
			String deviceCode = wifiInfo.getMacAddress();
			// Only the MD5 digest of the password is sent, not the typed text.
			String pwdMd5 = MD5.getDigest(password).toString();
			// Whatever the map's name, these entries are form fields: they are signed and then
			// encoded into the POST body.
			header.put("grant_type", "password");
			header.put("client_secret", this.clientKey);
			header.put("scope", this.scopes);
			header.put("client_id", this.clientId);
			header.put("i", this.extendId);
			header.put("md5_extend_id", GyyxMobile.md5_extend_id);
			header.put("username", account);
			header.put("from_type", "m");
			header.put("password", pwdMd5);
			header.put("unique_id", deviceCode);
			header.put("mac_address", DeviceInfo.getMacAddr(activity));
			header.put("imei", DeviceInfo.getImei(activity));
			header.put("ios_id", "");
			header.put("verify_code", verifyCode);
			header.put("timestamp", String.valueOf(System.currentTimeMillis() / (1000L)));
			header.put("sign", MD5.sign(
					"/oauth2/token/login/?" + UrlHelper.signString(header), "YOUR_SIGN_KEY",
					"UTF-8"));
			header.put("sign_type", GyyxConfig.SIGN_TYPE);
			// This map carries the request header: the captcha cookie from slot 0, or "" before
			// any captcha has been fetched.
			param.put("Cookie", bitCookie.isEmpty() ? "" : bitCookie.get(0));
			RestResult restResult = NetHelper.gyyxHttpsApiRequest("POST", "https://ssl.passport.example/oauth2/token/login/",
					UrlHelper.encodeQueryString(header), param);
			if (restResult.getContent() == null)
			{
				Message message = handler.obtainMessage(13, "error_request");
				handler.sendMessage(message);
				handlerGLogin.obtainMessage(NORMAL_LOGIN_EXCEPTION).sendToTarget();
			} else
			{
				JSONObject json = new JSONObject(restResult.getContent());

				if (restResult.getStatusCode() == 200)
				{
					final DialogResult loginResult = new DialogResult(dialog, json);
					Message message = handler.obtainMessage(completeCode, loginResult);
					handler.sendMessage(message);
					// After success is reported, the account bitmap is built on this same thread
					// and shown as a floating welcome view, but only if one came back.
					final String token = loginResult.json.getString("access_token");
					final Bitmap bitmap = Util.getUserAccountBitmap(token, activity, this.extendId);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (bitmap != null)
							{
								GyyxFloatUserAccount.showUserAccount(activity, bitmap, "\u6B22\u8FCE\u56DE\u6765,");
							}
						}
					});

				} else
				{
					DialogResult loginResult = new DialogResult(dialog, json);
					Message message = handler.obtainMessage(GyyxConfig.LOGIN_USER_LOGIN_FAIL, loginResult);
					handler.sendMessage(message);
				}
			}
		} catch (JSONException e)
		{
			Message message = handler.obtainMessage(13, "error_data_format");
			handler.sendMessage(message);
		} finally
		{
			// Sent on every path, so handlerGLogin always hides the spinner after an attempt.
			handlerGLogin.obtainMessage(NORMAL_LOGIN_EXCEPTION).sendToTarget();
		}
	}
	
	/**
	 * Asks whether a captcha is required for account and sends completeCode to handlerGLogin with
	 * a DialogResult. The json is the response on 200 and null on no content or another status,
	 * which handleIsShowVerify treats as show. On bad JSON, the null-json result goes to the
	 * caller's handler instead.
	 */
	public void isShowVerify(Dialog dialog, int completeCode, String account, Handler handler)
	{
		try
		{
			DialogResult dialogResult;
			Message message;
			HashMap<String, String> header = new HashMap<String, String>();
			header.put("user_flag", account);
			RestResult restResult = NetHelper.gyyxHttpsApiRequest("POST",
					"https://ssl.passport.example/oauth2/AuthForSDK/IsShowVerify/", UrlHelper.encodeQueryString(header));
			if (restResult.getContent() == null)
			{
				dialogResult = new DialogResult(dialog, null);
				message = handlerGLogin.obtainMessage(completeCode, dialogResult);
				handlerGLogin.sendMessage(message);
			} else
			{
				final JSONObject json = new JSONObject(restResult.getContent());
				if (restResult.getStatusCode() == 200)
				{
					dialogResult = new DialogResult(dialog, json);
					message = handlerGLogin.obtainMessage(completeCode, dialogResult);
					handlerGLogin.sendMessage(message);
				} else
				{
					dialogResult = new DialogResult(dialog, null);
					message = handler.obtainMessage(completeCode, dialogResult);
					handlerGLogin.sendMessage(message);
				}
			}
		} catch (JSONException e)
		{
			DialogResult dialogResult = new DialogResult(dialog, null);
			Message message = handler.obtainMessage(completeCode, dialogResult);
			handler.sendMessage(message);
		}
	}

	/**
	 * Pairs the dialog that started a request with the server's json, so a handler can update that
	 * dialog; json is null when there is nothing to read.
	 */
	private class DialogResult
	{
		private Dialog dialog;
		private JSONObject json;

		public DialogResult(Dialog dialog, JSONObject json)
		{
			this.dialog = dialog;
			this.json = json;
		}
	}

	/**
	 * Opens GyRegisterActivity with a GAuth carrying credentials, orientation, urlType and three
	 * scopes. The listener is passed through the static GRegister.listener, so each call replaces
	 * the previous one.
	 */
	private void getAuthorizationCode(Activity activity, int urlType, int orientation, GyyxListener listener)
	{

		GRegister.listener = listener;
		Intent intent = new Intent();
		intent.setClass(activity, GyRegisterActivity.class);

		GAuth gauth = new GAuth(activity);
		gauth.setClientId(clientId);
		gauth.setExtendId(extendId);
		gauth.setOrientation(orientation);
		gauth.setScopes(new String[]
		{ "userinfo.basic", "gyb.read", "gyb.write" });
		gauth.setClientKey(clientKey);
		gauth.setUrlType(urlType);
		WifiInfo wifiInfo = AppHelper.getWifiInfo(activity);
		// Colons are removed, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
		gauth.setMacAddress(wifiInfo.getMacAddress().replace(":", ""));
		intent.putExtra("gauth", gauth);
		activity.startActivity(intent);
	}

	/**
	 * Returns true only for auto or findcode users whose recorded time is at least 14,400,000 ms
	 * (4 hours) old. For example, a time stored at 1,000,000 and checked at 15,400,000 gives a gap
	 * of exactly 14,400,000, which counts. An unset time of 0 makes the gap the full current epoch
	 * time, which also counts.
	 */
	private boolean isShowReg(String type, Activity activity)
	{
		boolean showReg = false;
		if (type.equalsIgnoreCase("auto") || (type.equalsIgnoreCase("findcode")))
		{
			long time = activity.getSharedPreferences("TokenPref", Activity.MODE_PRIVATE).getLong("time", 0L);
			if ((new Date()).getTime() - time >= 14400000L)
			{
				showReg = true;
			}
		}
		return showReg;
	}

	/**
	 * Reports a game registration along with device details. Unlike the login requests, it is
	 * signed with clientKey and sent through gyyxApiRequest to a different host; the response is
	 * not read.
	 */
	private void writeGameRegisterPhoneLog(String operators, String platform_id, String reg_type, String user_id,
			String user_flag, String token)
	{
		HashMap<String, String> param = new HashMap<String, String>();
		WifiInfo wifiInfo = AppHelper.getWifiInfo(GyyxMobile.activity);
		String deviceCode = wifiInfo.getMacAddress();
		param.put("client_id", this.clientId);
		param.put("mac_address", deviceCode);
		param.put("imei", Util.getimei(GyyxMobile.activity));
		param.put("ifa", "");
		param.put("ifv", "");
		param.put("i", platform_id);
		param.put("md5_extend_id", GyyxMobile.md5_extend_id);
		param.put("os_type", "Android");
		param.put("os_version", Build.VERSION.RELEASE);
		param.put("resolution", Util.getResolution(GyyxMobile.activity));
		param.put("operators", operators);
		param.put("reg_type", reg_type);
		param.put("device_model", Build.MODEL);
		param.put("user_id", user_id);
		param.put("user_flag", user_flag);
		param.put("token", token);
		param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
		// The signature covers every field above, including the empty ifa and ifv entries;
		// sign_type is added after it.
		param.put("sign",
				MD5.sign(
						"/api/GameRegister/PostGameRegisterInfoRecord/?"
								+ UrlHelper.signString(param),
						this.clientKey, "UTF-8"));
		param.put("sign_type", GyyxConfig.SIGN_TYPE);
		NetHelper.gyyxApiRequest("POST", "https://api.mobile.passport.example/api/GameRegister/PostGameRegisterInfoRecord/",
				UrlHelper.encodeQueryString(param));
	}
}

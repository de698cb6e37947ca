/*
 * Creates an account from a username and password, either as a plain registration (url type 1) or
 * as a conversion of the current session into a named account (other url types). register()
 * validates input on the UI thread. A worker thread then posts a signed form to one of two HTTPS
 * endpoints and reports the outcome as a Message to MyHandler, which runs the follow-up on the
 * thread that created it in onCreate. On success the token is stored encrypted in the TokenPref
 * preferences and kept in mToken; depending on the url type the screen opens the success page, or
 * fetches user info and an account image in the background, whose handlers notify listeners, start
 * payment or show a floating notice. mGaAuth, taken from the "gauth" extra, must be set first,
 * because initViews and the success and back paths read its url type.
 */
package cn.mividor.mobile.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GLogin;
import cn.mividor.mobile.module.GRegister;
import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.DeviceInfo;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.floating.GyyxFloatUserAccount;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <注册页面>
 * 
 */
@GySetTitle(textResName = "gy_account_register_title")
public class GyAccountRegisterActivity extends GyAbstractBaseActivity {
	/**
	 * Message codes for msg.what; background work sends them through mHandler so that view updates
	 * and listener calls happen inside MyHandler.handleMessage.
	 */
	private static final int REGISTER_FAIL = 1;
	private static final int REGISTER_SUCCESS = 2;
	private static final int REGISTER_EXCEPTION = 3;
	private static final int USINFO_RESULT_EXCEPTION = 4;
	private static final int USER_INFO_SUCCESS = 5;
	private static final int USER_INFO_FAIL = 6;
	private static final int USER_ACCOUNT_PNG_SUCCESS = 7;

	private final String TAG = "ACCOUNT_REGISTER";
	/**
	 * Built in onCreate, so its messages and posted Runnables run on the thread that created the
	 * activity; worker threads use it to hand results back.
	 */
	private Handler mHandler;
	/** 跳到手机注册界面 */
	private Button btnPhone;
	/** 显示密码按钮 */
	private Button btnShowPassword;
	/** 注册按钮 */
	private Button btnRegister;
	private EditText etUsername;
	private EditText etPassword;
	private TextView tvErrorInfo;
	private String mUserName;
	private ProgressBar pb_loading;
	/**
	 * Entry parameters from the "gauth" extra; its url type selects the endpoint, the wording and
	 * which listeners are called on success or back.
	 */
	private GAuth mGaAuth;
	/**
	 * Access token from a successful registration, set on the handler thread in
	 * registerSuccessCallback and read by the background threads started afterward.
	 */
	private String mToken;
	private TextView tvTitle;

	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_account_register"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initViews, which needs the url type; the launching intent must carry a GAuth
		// under "gauth".
		mGaAuth = (GAuth) getIntent().getExtras().get("gauth");
		pb_loading = (ProgressBar) findViewById(RHelper.getIdResIDByName(this,
				"pb_loading"));
		// Created before initViews and before any click can start a worker thread that posts to
		// it.
		mHandler = new MyHandler();
		initViews();

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_title"));
		etUsername = (EditText) findViewById(RHelper.getIdResIDByName(this,
				"et_account_register_username"));
		etPassword = (EditText) findViewById(RHelper.getIdResIDByName(this,
				"et_account_register_password"));
		btnRegister = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_account_register_register"));
		btnShowPassword = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_account_register_showpwd"));
		btnPhone = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_account_register_phone"));
		// The tag holds the toggle state for showPassword: "showPassword" means the next click
		// reveals the text.
		btnShowPassword.setTag("showPassword");
		tvErrorInfo = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_register_err_info"));
		// 非注册入口（转正）时改用转正的文案
		if(mGaAuth.getUrlType() != 1){
			tvTitle.setText("个性化绑定注册");
			btnPhone.setText("手机号转正");
		}
	}

	/**
	 * 注册页面的所有点击事件
	 * 
	 * @param v
	 *            当前点击的view
	 */
	public void click(View v) {
		// Dispatches on view id among the three buttons; clicks from any other view do nothing.
		if (v.getId() == btnShowPassword.getId()) {
			showPassword();
		} else if (v.getId() == btnRegister.getId()) {
			register();
		} else if (v.getId() == btnPhone.getId()) {
			toPhoneRegister();
		}
	}
	
	/**
	 * 	用户帐号图片生成成功后展示悬浮提示
	 */
	public void userAccountPngSuccess(Bitmap bitmap){
		String info = "";
		if(mGaAuth.getUrlType() == 1){
			info = "注册成功,";
		}else{
			info = "转正成功,";
		}
		// Uses the application context because, on this path, the activity has already called
		// finish() by the time the image arrives from returnToGame's thread.
		GyyxFloatUserAccount.showUserAccount(getApplicationContext(), bitmap, info);
	}

	/**
	 * 获取userInfo成功后返回事件
	 */
	private void userInfoSuccess(Object jsonObj) {
		// Stays empty if the JSON read fails; for type 4 the finally block then stores the empty
		// string as the account.
		String account = "";
		try {
			JSONObject json = (JSONObject) jsonObj;
			Log.i("----->","in userInfoSuccess 1 "+json.toString());
			account = json.getString("AccountMask");
			final String type = json.getString("Type");
			// The basic user info call is network work, so it runs on a new thread; its result is
			// posted back to mHandler, where GRegister is built and RegisterGameStart is called
			// with the "code" field and the Type read above.
			new Thread() {
				public void run() {
					JSONObject uidJson = GLogin
							.getUserInfoBasic(mToken);
					Log.i("----->","in userInfoSuccess 2 "+uidJson.toString());
					mHandler.post(new Runnable() {
						public void run() {
							try {
								GRegister mGRegister = new GRegister(
										mGaAuth.getClientId(),
										mGaAuth.getClientKey(),
										mGaAuth.getExtendId());
								mGRegister.RegisterGameStart(
										"",
										mGaAuth.getExtendId(),
										type,
										uidJson.getString("code"),
										"",
										mToken);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}.start();
			
		} catch (Exception e) {
			// Returning from the catch still runs the finally block, so the payment or recharge
			// step and finish() happen even when parsing fails.
			return;
		} finally {
			// 转正后充值，带上账号和token转到充值界面
			if (mGaAuth.getUrlType() == 4) {
				// For type 4 the account and token are added to the activity's intent extras,
				// which toPay then reuses as the intent for the recharge screen.
				Bundle tempBundle = intent.getExtras();
				tempBundle.putString("account", account);
				tempBundle.putString("access_token", mToken);
				intent.putExtras(tempBundle);
				toPay();
			}
			if (mGaAuth.getUrlType() == 5) {
				// Type 5 hands the same extras straight back to the recharge listener instead of
				// opening a screen.
				GyRechargeActivity.listener.onComplete(intent.getExtras());
			}
			finish();
		}
	}

	/**
	 * 显示密码开关
	 * */
	private void showPassword() {
		Log.i(TAG, "显示密码");

		String showTag = (String) btnShowPassword.getTag();
		if ("showPassword".equals(showTag)) {
			// 显示密码
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
			// Changing the input type can move the cursor, so the selection is put back at the end
			// of the text.
			int len = etPassword.getText().length();
			etPassword.setSelection(len);
			btnShowPassword.setText("隐藏密码");
			btnShowPassword.setTag("hidePassword");

		} else {
			// 隐藏密码
			etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			int len = etPassword.getText().length();
			etPassword.setSelection(len);
			btnShowPassword.setTag("showPassword");
			btnShowPassword.setText("显示密码");
		}
	}

	/**
	 * 注册用户输入框的提交事件，提交事件前先对用户名和密码进行校验， 校验完成后调注册接口，根据接口返回结果 做相应的跳转或者提示
	 */
	private void register() {
		Log.i(TAG, "注册");
		// Both fields are trimmed, so leading or trailing spaces never reach validation or the
		// server.
		final String username = etUsername.getText().toString().trim();
		final String password = etPassword.getText().toString().trim();
		String usernameValidation = validationUserName(username);
		String passwordValidation = validationPassword(password);
		// Both checks run, but only one error is shown: a username problem takes priority over a
		// password problem, and the field at fault gets focus.
		if (usernameValidation != null) {
			tvErrorInfo.setVisibility(View.VISIBLE);
			etUsername.requestFocus();
			tvErrorInfo.setText(usernameValidation);

		} else if (passwordValidation != null) {
			tvErrorInfo.setVisibility(View.VISIBLE);
			tvErrorInfo.setText(passwordValidation);
			etPassword.requestFocus();
		} else {
			// The spinner stays visible until a failure or exception message stops it; the success
			// path leaves it to finish().
			startLoading();
			// 开启线程调用注册接口
			new Thread() {
				public void run() {
					mUserName = username;
					// Url type 1 goes to the plain registration endpoint, every other type to the
					// conversion endpoint.
					if (mGaAuth.getUrlType() == 1) {
						registerNetTask(username, password);
					} else {
						positiveRegisterNetTask(username, password);
					}
				}
			}.start();
		}
	}

	/**
	 * <转正注册> 调用服务端转正注册接口
	 * 
	 * @param username
	 *            注册用户名
	 * @param password
	 *            注册密码
	 */
	private void positiveRegisterNetTask(
			String username, String password) {
		// Conversion request: the current session token from mGaAuth identifies the account being
		// converted, and the scope is limited to basic user info.
		Map<String, String> param = new HashMap<String, String>();
		param.put("grant_type", "password");
		param.put("client_id", mGaAuth.getClientId());
		param.put("client_secret", mGaAuth.getClientKey());
		param.put("scope", "userinfo.basic");
		param.put("i", mGaAuth.getExtendId());
		param.put("md5_extend_id", GyyxMobile.md5_extend_id);
		param.put("unique_id", DeviceInfo.getMacAddr(getApplicationContext()));
		param.put("token", mGaAuth.getToken());
		param.put("username", username);
		// The password is passed through MD5.sign instead of being sent as typed.
		param.put("password", MD5.sign(password, "", "UTF-8"));

		// Timestamp in whole seconds, e.g. 12345678 ms becomes "12345".
		param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		// The signature covers the request path plus every parameter added so far, so it must be
		// computed after all other fields and before sign and sign_type; a field added after this
		// line would be left out of the signed string.
		param.put("sign", MD5.sign("/oauth2/token/PositiveReg/" + "?"
				+ UrlHelper.signString(param), "YOUR_SIGN_KEY",
				"UTF-8"));
		param.put("sign_type", "MD5");
		RestResult restResult = NetHelper.gyyxHttpsApiRequest("POST",
				"https://ssl.sdk-host.example/oauth2/token/PositiveReg/",
				UrlHelper.encodeQueryString(param));
		// A null result, status 0 or missing body is reported as an exception with a short
		// message; otherwise only status 200 counts as success and any other status has its body
		// parsed as an error.
		if (restResult == null || restResult.getStatusCode() == 0
				|| restResult.getContent() == null) {
			mHandler.obtainMessage(REGISTER_EXCEPTION, "转正过程发生异常")
					.sendToTarget();
		} else {
			Log.d(TAG, restResult.getContent());
			if (restResult.getStatusCode() == HttpsURLConnection.HTTP_OK) {
				registerSuccess(restResult.getContent());
			} else {
				registerFail(restResult.getContent());
			}
		}
	}

	/**
	 * 调用服务端注册接口
	 * 
	 * @param username
	 *            注册用户名
	 * @param password
	 *            注册密码
	 */
	private void registerNetTask(String username, String password) {
		// Same signing scheme as the conversion request, but with a wider scope and device fields
		// (MAC, IMEI) added; from_type, client_ip and ios_id are fixed values.
		Map<String, String> param = new HashMap<String, String>();
		param.put("grant_type", "password");
		param.put("client_id", mGaAuth.getClientId());
		param.put("client_secret", mGaAuth.getClientKey());
		param.put("scope",
				"userinfo.basic|gyb.read|gyb.write");
		param.put("i", mGaAuth.getExtendId());
		param.put("md5_extend_id", GyyxMobile.md5_extend_id);
		param.put("username", username);
		param.put("password", MD5.sign(password, "", "UTF-8"));
		param.put("unique_id", DeviceInfo.getMacAddr(this));
		param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		param.put("from_type", "m");
		param.put("client_ip", "");
		param.put("mac_address", DeviceInfo.getMacAddr(this));
		param.put("imei", DeviceInfo.getImei(this));
		param.put("ios_id", "");
		// Signed over the CustomRegister path, the same path the request is posted to below.
		param.put("sign", MD5.sign("/oauth2/v2/token/CustomRegister/" + "?"
						+ UrlHelper.signString(param), "YOUR_SIGN_KEY",
						"UTF-8"));
		param.put("sign_type", "MD5");
		RestResult restResult = NetHelper
				.gyyxHttpsApiRequest(
						"POST",
						"https://ssl.sdk-host.example/oauth2/v2/token/CustomRegister/",
						UrlHelper.encodeQueryString(param));
		if (restResult == null || restResult.getStatusCode() == 0
				|| restResult.getContent() == null) {

			mHandler.obtainMessage(REGISTER_EXCEPTION, "注册过程发生异常")
					.sendToTarget();
		} else {
			Log.d(TAG, restResult.getContent());
			if (restResult.getStatusCode() == HttpsURLConnection.HTTP_OK) {
				registerSuccess(restResult.getContent());
			} else {
				registerFail(restResult.getContent());
			}
		}
	}

	private void registerFail(String content) {
		// Called from the worker thread; it only forwards the body so that parsing and view
		// updates happen on the handler thread.
		mHandler.obtainMessage(REGISTER_FAIL, content).sendToTarget();
	}

	/**
	 * 注册失败后解析错误信息并提示，账号重复时列出推荐账号
	 */
	private void registerFailCallback(String result) {
		// Expects a JSON body with "error" and "error_description"; a missing field or malformed
		// body lands in the catch and shows a generic toast.
		try {
			/*
			 * 提示： 1、该账号已被注册，请您更换或使用手机注册（安全易记）
			 * 2、该账号已被注册，您可以从以下账号中选择：（推荐账号列表）
			 */

			String errInfo = "提示： \n" + "1、该账号已被注册，请您更换或使用手机注册（安全易记）";
			int index = 2;
			JSONObject json = new JSONObject(result);
			String errCode = json.getString("error");
			String recommendUsernames = null;

			// recommend_usernames is optional; isNull covers both an absent key and a JSON null.
			if (!json.isNull("recommend_usernames")) {
				recommendUsernames = json.getString("recommend_usernames");
			}
			String errDesc = json.getString("error_description");
			// For a duplicate account the fixed hint is shown, plus the suggested names when
			// present; e.g. "ab1234,ab1235" is split, each name is appended with a comma, and the
			// last comma is trimmed, giving "ab1234,ab1235".
			if ("account_repeated".equals(errCode)) {
				if (!TextUtils.isEmpty(recommendUsernames)) {
					String[] names = recommendUsernames.split(",");

					errInfo += "\n" + index + "、该账号已被注册，您可以从以下账号中选择：";
					for (int i = 0; i < names.length; i++) {
						errInfo += names[i] + ",";
					}
					if (errInfo.endsWith(",")) {
						errInfo = errInfo.substring(0, errInfo.length() - 1);
					}
				}
				tvErrorInfo.setVisibility(View.VISIBLE);
				tvErrorInfo.setText(errInfo);
			} else {
				// Other errors show the server's description in the error view and in a toast.
				tvErrorInfo.setText(TextUtils.isEmpty(errDesc)?"":errDesc);
				Toast.makeText(this, errDesc, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, "注册过程发生异常，请重试", Toast.LENGTH_LONG).show();
		}
	}

	private void registerSuccess(String content) {
		// Also called from the worker thread; it only forwards the body to the handler thread.
		mHandler.obtainMessage(REGISTER_SUCCESS, content).sendToTarget();
	}

	/**
	 * 注册成功后处理方法(回调游戏方，跳转到注册成功界面)
	 */
	private void registerSuccessCallback(String result) {
		// The token must be stored before the branches below, since showUserAccountScreen and
		// returnToGame both read mToken.
		mToken = writeTokenToSp(result);
		// Url types 2, 4 and 5 tell the conversion listener the account was created; type 1 then
		// opens the success page and every other type goes back to the game.
		if (mGaAuth.getUrlType() == 4) {
			postiveSuess();
		}
		if (mGaAuth.getUrlType() == 5) {
			postiveSuess();
		}
		if (mGaAuth.getUrlType() == 2) {
			postiveSuess();
		}
		if (mGaAuth.getUrlType() == 1) {
			showUserAccountScreen();
		} else {
			returnToGame();
		}
		finish();
	}

	private void returnToGame() {
		// Only type 1 notifies the registration listener here.
		if (mGaAuth.getUrlType() == 1) {
			notifyGame(); // 调用游戏方的onComplete方法
		}
		// 关闭页面
		finish();
		// User info and the account image are fetched one after the other on one worker thread,
		// since both are network calls; their results arrive through mHandler after finish().
		if (mToken != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					getUserInfo(mToken);
					getUserAccountPng();
				}
			}).start();

		}
	}

	/**
	 * 跳转到注册成功页面
	 */
	private void showUserAccountScreen() {
		// Passes the trimmed username, the token and the GAuth to the success page.
		Intent intent = new Intent();
		intent.setClass(this, GyAccountRegSuccessActivity.class);
		intent.putExtra("userName", etUsername.getText().toString().trim());
		intent.putExtra("token", mToken);
		intent.putExtra("gauth", mGaAuth);
		startActivity(intent);
	}

	/**
	 * 用户帐号生成图片
	 * */
	public void getUserAccountPng() {
		// Runs on the worker thread from returnToGame; a null bitmap sends nothing, so no floating
		// notice appears.
		Bitmap bitmap = Util.getUserAccountBitmap(mToken, this,
				mGaAuth.getExtendId());
		if (bitmap != null) {
			mHandler.obtainMessage(USER_ACCOUNT_PNG_SUCCESS, bitmap).sendToTarget();
		}
	}

	/**
	 * 注册成功后，通过注册监听回调游戏方
	 */
	private void notifyGame() {
		// pushId comes from the same TokenPref file the token is written to, and defaults to an
		// empty string when absent.
		SharedPreferences sp = getSharedPreferences("TokenPref",
				Context.MODE_PRIVATE);
		String pushId = sp.getString("pushId", "");
		Bundle values = new Bundle();
		values.putString("token", mToken);
		if (pushId != null) {
			values.putString("pushId", pushId);
		} else {
			values.putString("pushId", "-1");
		}
		if (mGaAuth.getUrlType() == 1) {
			GRegister.listener.onComplete(values);
		}
	}

	/**
	 * Returns the raw token for in-memory use while storing it AES-encrypted with the client key
	 * and Base64-encoded; if parsing, encoding or encryption throws, dealWithException shows an
	 * error and hides the spinner, and the returned value is whatever token was read before the
	 * failure.
	 */
	private String writeTokenToSp(String result) {
		String token = null;
		try {
			JSONObject json = new JSONObject(result);
			token = json.getString("access_token");
			SharedPreferences settings = getSharedPreferences("TokenPref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("token", Base64.encode(Aes.encrypt(
					token.getBytes("UTF-8"), mGaAuth.getClientKey())));
			// commit() writes synchronously, so the token is saved before the success branches
			// run.
			editor.commit();
		} catch (Exception e) {
			dealWithException();
		}
		return token;
	}

	/**
	 * Reached from registerSuccessCallback on the handler thread, so touching views here is
	 * allowed.
	 */
	private void dealWithException() {
		Toast.makeText(this, RHelper.getStringResNameByName(this,
				"error_data_format"), Toast.LENGTH_LONG).show();
		stopLoading();
	}

	private void getUserInfo(String accessToken){
		// header增加access_token
		Map<String, String> header = new HashMap<String, String>();
		// Bearer authorization header, e.g. token "abc" gives "Bearer abc".
		header.put("Authorization",
				MessageFormat.format("{0} {1}", "Bearer", accessToken));
		RestResult restResult = NetHelper.gyyxHttpsApiRequest("GET",
				"https://ssl.sdk-host.example/oauth2/v2/user/basic", "", header);
		if (restResult != null && restResult.getStatusCode() != 0
				&& restResult.getContent() != null) {
			JSONObject json = null;
			try {
				json = new JSONObject(restResult.getContent());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only a parseable 200 body is reported; every other outcome is dropped, so
			// userInfoSuccess and its payment or recharge steps do not run.
			if (json != null
					&& restResult.getStatusCode() == HttpsURLConnection.HTTP_OK) {
				mHandler.obtainMessage(USER_INFO_SUCCESS, json)
						.sendToTarget();
			}
		}
	}

	private void startLoading() {
		pb_loading.setVisibility(View.VISIBLE);
	}

	private void stopLoading() {
		pb_loading.setVisibility(View.GONE);
	}

	/**
	 * 对用户名进行校验
	 * 
	 * @param username
	 *            注册用户输入的用户名
	 * @return 提示信息（即校验结果描述）
	 */
	private String validationUserName(String username) {
		if (TextUtils.isEmpty(username)) {
			return "提示：请输入用户名";
		}
		// Fast path: a letter followed by 5 to 15 letters or digits (6 to 16 characters) that is
		// not too simple is valid; anything else is rechecked step by step to pick a specific
		// message, e.g. "abcdef" matches the pattern but is sequential, so it ends at the
		// too-simple message.
		if (username.matches("^[a-zA-Z][0-9a-zA-Z]{5,15}$") && !isUserNameSimple(username)) {
			return null;
		} else {
			// Length is checked before the first character, so "a1" reports too short even though
			// it starts with a letter.
			if (username.length() < 6) {
				return RHelper.getStringResNameByName(this,
						"gy_username_error_length_short");
			}
			if (username.length() > 16) {
				return RHelper.getStringResNameByName(this,
						"gy_username_error_length_long");
			}
			char[] chars = username.toCharArray();
			char c = chars[0];
			// A first character outside A-Z and a-z gives the first-letter message regardless of
			// the rest.
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
				// 判断用户名组成是否是由[a-zA-Z0-9]
				for (int i = 0; i < chars.length; i++) {
					if ((chars[i] >= 'A' && chars[i] <= 'Z')
							|| (chars[i] >= 'a' && chars[i] <= 'z')
							|| (chars[i] >= '0' && chars[i] <= '9')) {
						continue;
					} else {
						return RHelper.getStringResNameByName(this,
								"gy_username_error_type");
					}
				}
				if (isUserNameSimple(username)) {
					return RHelper.getStringResNameByName(this,
							"gy_username_error_too_simple");
				}
				return "";
			} else {
				// 用户名首位字符不符合
				return RHelper.getStringResNameByName(this,
						"gy_username_error_first_letter");

			}
		}
	}

	/**
	 * 判断用户输入的账号是否属于过于简单的账号规则
	 * 
	 * @param userName
	 *            用户名
	 * @return true代表不符合规则， false代表符合规则
	 */
	public boolean isUserNameSimple(String userName) {
		// Needs a non-empty name; validationUserName rejects empty input before calling it.
		char[] chars = userName.toCharArray();
		char firstChar = chars[0];

		// 判断是否全部相同
		boolean allSame = true;
		// 判断是否为顺序
		boolean sequential = true;

		// allSame holds when every character equals the first, e.g. "aaaaaa".
		for (int i = 0; i < chars.length; i++) {
			if (firstChar != chars[i]) {
				allSame = false;
				break;
			}
		}
		// sequential stays true only if each character is exactly one above the previous one, e.g.
		// "abcdef"; "fedcba" is not sequential, and once a step breaks nothing sets the flag back.
		for (int i = 1; i < chars.length; i++) {
			if (chars[i] - 1 != firstChar) {
				sequential = false;
			} else {
				firstChar = chars[i];
			}
		}

		if (allSame || sequential) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 对密码进行校验
	 * 
	 * @param password
	 *            注册用户输入的密码
	 * @return 提示信息（即校验结果描述）
	 */
	private String validationPassword(String password) {
		if (TextUtils.isEmpty(password)) {
			return "密码不能为空";
		}
		// Accepts 4 to 16 printable ASCII characters other than space, '<' and '>'; e.g. "ab<cd"
		// gets the type message because its length is in range, and "abc" gets the length message.
		if (password.matches("^[\\x21-\\x3b\\x3d\\x3f-\\x7e]{4,16}$")) {
			return null;
		} else {
			if (password.length() >= 4
					&& password.length() <= 16) {
				return RHelper.getStringResNameByName(this,
						"gy_password_error_type");
			} else {
				return RHelper.getStringResNameByName(this,
						"gy_password_error_length");
			}
		}
	}

	/**
	 * 跳转到手机注册页面
	 */
	private void toPhoneRegister() {
		Log.i(TAG, "切换到手机注册");
		Intent intent = new Intent();
		intent.setClass(this, GyRegisterActivity.class);
		intent.putExtra("gauth", mGaAuth);
		startActivity(intent);
		// This screen closes after starting the phone registration page, which receives the same
		// GAuth.
		finish();
	}

	private void toPay() {
		Log.i(TAG, "切换到充值");
		// Reuses the activity's intent, which userInfoSuccess has just filled with account and
		// token, changing only its target class.
		intent.setClass(this, GyRechargeActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press with repeat count 0 is consumed and handled by back(); repeated back events
		// and all other keys get the default handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			if (event.getRepeatCount() == 0) {
				back();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private void back() {
		Log.i("GYYX_SDK", "mGaAuth.getUrlType() is " + mGaAuth.getUrlType());
		// 按入口类型通知相应的监听后关闭页面
		if (mGaAuth.getUrlType() == 4) {
			GyRechargeActivity.listener.onCancel();
			GyyxMobile.postivelistener.onCancel();
		}
		if (mGaAuth.getUrlType() == 5) {
			GyRechargeActivity.listener.onComplete(intent.getExtras());
			GyyxMobile.postivelistener.onCancel();
		}

		if (mGaAuth.getUrlType() == 1) {
			GyyxMobile.getgLogin().showAccountActivity();
		}

		if (mGaAuth.getUrlType() == 2) {
			GyyxMobile.postivelistener.onCancel();
		}
		finish();
	}

	/**
	 * Click target for the on-screen back control; behaves like the hardware back key.
	 */
	public void onBack(View v) {
		back();
	}

	private void postiveSuess() {
		Bundle value = new Bundle();
		// Tells the conversion listener that an account was created; the type value is passed
		// exactly as written.
		value.putString("type", "custmer");
		GyyxMobile.postivelistener.onComplete(value);
	}

	/**
	 * Runs on the thread that created mHandler, so results from background threads reach views and
	 * listeners only through this switch.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 注册成功
			case REGISTER_SUCCESS:
				String body = (String) msg.obj;
				registerSuccessCallback(body);
				break;
			// 获取个人中心信息成功
			case USER_INFO_SUCCESS:
				userInfoSuccess(msg.obj);
				break;
			// 注册失败
			case REGISTER_FAIL:
				String content = (String) msg.obj;
				registerFailCallback(content);
				// Failure and exception paths stop the spinner here; the success path leaves it to
				// finish().
				stopLoading();
				break;
			// 注册过程发生异常
			case REGISTER_EXCEPTION:
				// Shows the short message from the network task in the error view, along with a
				// generic retry toast.
				tvErrorInfo.setText((String) msg.obj);
				Toast.makeText(GyAccountRegisterActivity.this,
						"注册过程发生异常，请重试",Toast.LENGTH_LONG).show();
				etUsername.requestFocus();
				stopLoading();
				break;
			// 拉取浮动层成功
			case USER_ACCOUNT_PNG_SUCCESS:
				userAccountPngSuccess((Bitmap)msg.obj);
				break;

			default:
				break;
			}
		}

	}
}

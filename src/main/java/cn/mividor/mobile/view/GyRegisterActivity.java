/*
 * Android screen where a user registers by phone number, or confirms an existing login by phone,
 * by entering the phone number, an SMS code and a password. nextStep checks the input and sends
 * the request through GRegister on a background thread; the reply comes back as a message on the
 * shared handler. The handler stores the returned access token in the "TokenPref" preferences,
 * AES-encrypted with the client key and Base64-encoded. It then either opens the success screen or
 * fetches user info and the account image. The gAuth extra read in initData drives almost every
 * branch: its URL type picks the title, which request is sent, and which static listeners hear
 * about back, success or failure.
 */
package cn.mividor.mobile.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GAuthPhone;
import cn.mividor.mobile.module.GLogin;
import cn.mividor.mobile.module.GRegister;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.floating.GyyxFloatUserAccount;
import cn.mividor.mobile.view.widget.VerificationCodeWeight;

import java.text.MessageFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GyRegisterActivity extends GyAbstractBaseActivity {
	/**
	 * Message code for the account image. It shares one switch with the GyyxConfig codes, so an
	 * equal value would be a duplicate case label and would not compile.
	 */
	private static final int USER_ACCOUNT_PNG_SUCCESS = 1;
	private Button skip;
	private Button nextstep;
	private ProgressBar progressBar;
	private VerificationCodeWeight phoneNum;
	private GAuth gAuth;
	private GRegister gRegister;
	private GAuthPhone gAuthPhone;
	/**
	 * Set only when the handler reads access_token from a reply. GetUserInfo, getUserAccountPng
	 * and showUserAccountScreen read it, so they work only after a successful reply; until then it
	 * is null, and initData passes that null to phoneNum.
	 */
	private String token;
	/**
	 * Copy of the gAuth token taken at startup, handed back unchanged to loginlistener for URL
	 * type 9.
	 */
	private String findPWDToken;
	/**
	 * Captured when the registration reply arrives and forwarded as userName to the success
	 * screen.
	 */
	private String phone;
	private EditText gy_pwd;
	private RelativeLayout rlFindPwd;
	private RelativeLayout postiver;

	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_registration"));
	}

	public void onBack(View v) {
		back();
	}

	/**
	 * Sends nothing unless both checks pass: an empty SMS code shows a toast, and a password
	 * rejected by Util.isVerify shows a field error. Otherwise the buttons are locked and the
	 * request runs off the main thread, since GRegister answers through handler.
	 */
	public void nextStep(View v) {
		final String phone = phoneNum.getPhone();
		final String sms = phoneNum.getVerifivation();
		final String pwd = gy_pwd.getText().toString();
		if (sms.equals("") || sms == null) {
			showMessage(RHelper.getStringResNameByName(this, "gy_sms_fail"));

		} else if (!Util.isVerify(Util.VerificationType.PASSWORD, pwd)) {
			gy_pwd.setError(
					RHelper.getStringResNameByName(this,
							"gy_registration_password_fail"), null);
			// The rejected password is cleared so the user must type it again instead of
			// resubmitting it.
			gy_pwd.setText("");
		} else {
			startLoading();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// URL type 1 sends a plain phone registration; every other type sends the
					// positive request and also passes the token already held in gAuth. Both pass
					// the Wi-Fi MAC address.
					if (gAuth.getUrlType() == 1) {
						gRegister.sendPhoneRegister(phone, pwd,
								sms,
								AppHelper.getWifiInfo(GyRegisterActivity.this)
										.getMacAddress(), handler);
					} else {
						gRegister.sendPositivePhoneReg(phone, pwd, sms,
								AppHelper.getWifiInfo(GyRegisterActivity.this)
										.getMacAddress(), gAuth.getToken(),
								handler);

					}
				}
			}).start();
		}

	}

	/**
	 * Forwards gAuth and its orientation to the account-based screen and finishes this one, so
	 * back from there does not return here.
	 */
	public void accountRegister(View v) {
		intent.setClass(GyRegisterActivity.this,
				GyAccountRegisterActivity.class);
		intent.putExtra("gauth", gAuth);
		intent.putExtra("orientation", gAuth.getOrientation());
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {


		// Only the first back event of a press goes through back(), so the listeners are notified
		// once; auto-repeat events while the key is held fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Called from a worker thread, after GetUserInfo. If no bitmap comes back, nothing is posted
	 * and no floating account view appears.
	 */
	public void getUserAccountPng() {

		Bitmap bitmap = Util.getUserAccountBitmap(token,
				GyRegisterActivity.this, gAuth.getExtendId());
		if (bitmap != null) {
			handler.obtainMessage(USER_ACCOUNT_PNG_SUCCESS, bitmap)
					.sendToTarget();
		}
	}

	/**
	 * The prefix text differs for URL type 1 and for all other types, matching the title choice in
	 * initData.
	 */
	public void userAccountPngSuccess(Bitmap bitmap) {
		String info;
		if (gAuth.getUrlType() == 1) {
			info = "注册成功,";
		} else {
			info = "转正成功,";
		}
		GyyxFloatUserAccount.showUserAccount(getApplicationContext(), bitmap,
				info);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first, because initData writes into the views it looks up.
		initView();
		initData();
	}

	private void initView() {
		phoneNum = (VerificationCodeWeight) findViewById(RHelper
				.getIdResIDByName(this, "et_registration_phone"));
		rlFindPwd = (RelativeLayout) findViewById(RHelper.getIdResIDByName(
				this, "rl_findpwd_verify"));
		postiver = (RelativeLayout) findViewById(RHelper.getIdResIDByName(this,
				"postiver"));
		skip = (Button) findViewById(RHelper.getIdResIDByName(this, "btn_skip"));
		nextstep = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_next_step"));
		progressBar = (ProgressBar) findViewById(RHelper.getIdResIDByName(this,
				"pb_loading"));
		gy_pwd = (EditText) findViewById(RHelper.getIdResIDByName(this,
				"gy_pwd"));
		// Tapping this area only hides the soft keyboard.
		rlFindPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) (GyRegisterActivity.this)
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

	}

	private void initData() {
		gAuth = getIntent().getParcelableExtra("gauth");
		findPWDToken = gAuth.getToken();

		if (gAuth != null) {
			gAuthPhone = new GAuthPhone(gAuth.getClientId(),
					gAuth.getClientKey(), gAuth.getExtendId());

			gRegister = new GRegister(gAuth.getClientId(), gAuth.getClientKey(),
					gAuth.getExtendId());
			// Types 2, 3, 4, 5 and 9 share the positive title and show the postiver area; type 1
			// hides it. Any other value keeps the layout's defaults.
			switch (gAuth.getUrlType()) {
			case 1:
				title.setText(RHelper.getStringResNameByName(this,
						"gy_registration_title"));
				skip.setText(RHelper.getStringResNameByName(this,
						"gy_registration_accountintent"));
				postiver.setVisibility(View.GONE);
				break;
			case 4:
			case 5:
			case 9:
			case 2:
			case 3:
				title.setText(RHelper.getStringResNameByName(this,
						"gy_registration_positive_title"));
				skip.setText(RHelper.getStringResNameByName(this,
						"gy_registration_accountintent_positive"));
				postiver.setVisibility(View.VISIBLE);
				break;
			}
			phoneNum.setToken(token);
			// The verification widget sends the SMS itself under the "MobilePhoneStageReg" scene.
			// It shows the progress bar when sending starts and hides it on an error callback; an
			// error string of "0" is not shown to the user.
			phoneNum.setData(gAuth.getClientId(), gAuth.getClientKey(),
					gAuth.getExtendId(), "MobilePhoneStageReg",
					new VerificationCodeWeight.verificationCodeListener() {

						@Override
						public void getVerificationErrorMsg(String s) {
							progressBar.setVisibility(View.GONE);
							if (!s.equals("0")) {
								showMessage(s);
							}
						}

						@Override
						public void sendSmsStart() {
							progressBar.setVisibility(View.VISIBLE);

						}
					});
		}
	}

	/**
	 * Each URL type notifies its own listeners. Type 5 reports completion to the recharge listener
	 * with the current extras while cancelling the positive flow, type 9 returns the startup token
	 * to loginlistener, and type 3 notifies no one. The screen is finished for every type.
	 */
	private void back() {
		Log.d("GYYX_SDK", "mGaAuth.getUrlType() is " + gAuth.getUrlType());
		if (gAuth.getUrlType() == 1) {
			GyyxMobile.getgLogin().showAccountActivity();
		}
		if (gAuth.getUrlType() == 4) {
			GyRechargeActivity.listener.onCancel();
			GyyxMobile.postivelistener.onCancel();
		}
		if (gAuth.getUrlType() == 5) {
			GyRechargeActivity.listener.onComplete(intent.getExtras());
			GyyxMobile.postivelistener.onCancel();
		}
		if (gAuth.getUrlType() == 2) {
			GyyxMobile.postivelistener.onCancel();
		}
		if (gAuth.getUrlType() == 9) {
			Bundle values = new Bundle();
			values.putString("token", findPWDToken);
			GyyxMobile.loginlistener.onComplete(values);
		}

		finish();
	}

	/**
	 * Locks both buttons so a second request cannot start while one is pending; stopLoading undoes
	 * this.
	 */
	private void startLoading() {
		progressBar.setVisibility(View.VISIBLE);
		skip.setClickable(false);
		nextstep.setClickable(false);
	}

	private void stopLoading() {
		progressBar.setVisibility(View.GONE);
		skip.setClickable(true);
		nextstep.setClickable(true);

	}

	private void showMessage(String str) {
		Toast.makeText(GyRegisterActivity.this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Blocking HTTPS GET with a Bearer header, so it must run off the main thread. A null body
	 * posts "error_request" and status 200 posts the parsed JSON. Any other status posts "error_"
	 * plus the lowercased error field, e.g. INVALID_GRANT becomes "error_invalid_grant". A body
	 * that is not JSON, or has no error field, posts "error_data_format".
	 */
	private void GetUserInfo(String token) {

		JSONObject jsonResult;
		HashMap<String, String> httpRequestProperty;
		RestResult restResult;
		Message message;
		try {
			httpRequestProperty = new HashMap<String, String>();
			httpRequestProperty.put("Authorization", MessageFormat.format(
					"{0} {1}", "Bearer", token));
			restResult = NetHelper.gyyxHttpsApiRequest("GET",
					"https://auth.example/oauth2/v2/user/basic", "", httpRequestProperty);

			// 请求失败
			if (restResult.getContent() == null) {

				message = handler.obtainMessage(GyyxConfig.USER_INFO_FAILED, "error_request");
				handler.sendMessage(message);

			} else {
				// 请求成功
				jsonResult = new JSONObject(restResult.getContent());

				if (restResult.getStatusCode() == 200) {

					message = handler.obtainMessage(GyyxConfig.USER_INFO_COMPLETE, jsonResult);
					handler.sendMessage(message);

				} else {
					// 返回错误信息
					message = handler.obtainMessage(GyyxConfig.USER_INFO_FAILED,
							"error_" + jsonResult.getString("error")
									.toLowerCase());
					handler.sendMessage(message);

				}

			}

		} catch (JSONException e) {
			message = handler.obtainMessage(GyyxConfig.USER_INFO_FAILED, "error_data_format");
			handler.sendMessage(message);

		}
	}

	/**
	 * Reached from the worker thread started after the registration reply; passes the phone, the
	 * new token and gAuth on, then finishes.
	 */
	private void showUserAccountScreen() {

		intent.setClass(GyRegisterActivity.this,
				GyAccountRegSuccessActivity.class);
		intent.putExtra("userName", phone);
		intent.putExtra("token", token);
		intent.putExtra("gauth", gAuth);
		startActivity(intent);
		finish();
	}

	/**
	 * Reports phone as the confirmation type. Type 9 also completes the login flow with the
	 * startup token, as back() does.
	 */
	private void postiveSuess() {
		Bundle value = new Bundle();
		value.putString("type", "phone");
		GyyxMobile.postivelistener.onComplete(value);
		if (gAuth.getUrlType() == 9) {
			Bundle values = new Bundle();
			values.putString("token", findPWDToken);
			GyyxMobile.loginlistener.onComplete(values);
		}
	}

	/**
	 * Created while the activity is built on the main thread, so every reply, including those
	 * posted from worker threads, is handled on the UI thread. The first step of each case is
	 * stopLoading.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			stopLoading();
			switch (message.what) {
			case USER_ACCOUNT_PNG_SUCCESS:
				userAccountPngSuccess((Bitmap) message.obj);
				break;
			case GyyxConfig.USER_INFO_COMPLETE: {
				try {
					SharedPreferences settings = getSharedPreferences(
							"TokenPref", Context.MODE_PRIVATE);
					// Defaults to "" when no push id was saved.
					String pushid = settings.getString("pushId", "");
					JSONObject jo = (JSONObject) message.obj;
					final String type = jo.getString("Type");
					Log.i("----->", "8.19!!!! first" + jo.toString());
					final String account = jo.getString("Account");
					if (gAuth.getUrlType() == 1) {
						final Bundle values = new Bundle();
						values.putString("token", token);
						if(pushid!=null){
							values.putString("pushId", pushid);
						}else{
							values.putString("pushId", "-1");
						}
						// For type 1 the uid code is fetched on a worker thread, then
						// RegisterGameStart is posted back to the main thread with the account
						// type and that code.
						new Thread() {

							@Override
							public void run() {
								JSONObject uidJson = GLogin.getUserInfoBasic(token);
								Log.i("----->",
										"8.19!!!! first" + uidJson.toString());

								handler.post(new Runnable() {

									@Override
									public void run() {
										try {
											new GRegister(gAuth.getClientId(),
													gAuth.getClientKey(),
													gAuth.getExtendId())
													.RegisterGameStart(
															"",
															gAuth.getExtendId(),
															type,
															uidJson.getString("code"),
															"", token);
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}

								});
							}
						}.start();
					}

					// Type 4 opens the recharge screen with the account name added to the current
					// extras before reporting success.
					if (gAuth.getUrlType() == 4) {
						intent.setClass(GyRegisterActivity.this,
								GyRechargeActivity.class);
						Bundle tempBundle = intent.getExtras();
						tempBundle.putString("account", account);
						intent.putExtras(tempBundle);
						startActivity(intent);
						postiveSuess();
					}
					if (gAuth.getUrlType() == 5) {
						GyRechargeActivity.listener.onComplete(intent
								.getExtras());
						postiveSuess();
					}
					if (gAuth.getUrlType() == 2 || gAuth.getUrlType() == 9) {
						postiveSuess();
					}
				} catch (Exception e) {
					// Parse failures go to the registration listener for type 1 and to the
					// positive listener, plus a toast, for the other types.
					if (gAuth.getUrlType() == 1) {
						GRegister.listener.onError(new GyyxError(
								"error_data_format"));
					} else {
						GyyxMobile.postivelistener.onError(new GyyxError(
								"error_data_format"));
						Toast.makeText(
								GyRegisterActivity.this,
								RHelper.getStringResNameByName(
										GyRegisterActivity.this,
										"error_data_format"),
								Toast.LENGTH_LONG).show();
					}
				}

				stopLoading();
				finish();

			}
				break;
			case GyyxConfig.USER_INFO_FAILED:

				// For type 9 a failed lookup still completes the login with the startup token
				// instead of reporting an error.
				if (gAuth.getUrlType() == 9) {
					Bundle values = new Bundle();
					values.putString("token", findPWDToken);
					GyyxMobile.loginlistener.onComplete(values);
				} else if (gAuth.getUrlType() == 1) {
					GRegister.listener.onError(new GyyxError(
							(String) message.obj));
				} else {
					Toast.makeText(
							GyRegisterActivity.this,
							RHelper.getStringResNameByName(
									GyRegisterActivity.this, "error_user_error"),
							Toast.LENGTH_LONG).show();
				}
				stopLoading();
				finish();

				break;
			case GyyxConfig.REGISTRATION_PHONE_COMPLETE: {

				try {

					// The token is saved before the success screen opens, keyed by the client key,
					// so later launches can read it back with the same key.
					phone = phoneNum.getPhone();
					JSONObject resultJson = (JSONObject) message.obj;
					token = resultJson.getString("access_token");
					SharedPreferences settings = getSharedPreferences(
							"TokenPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(
							"token",
							Base64.encode(Aes.encrypt(token.getBytes("UTF-8"),
									gAuth.getClientKey())));
					editor.commit();
					new Thread(new Runnable() {
						@Override
						public void run() {
							showUserAccountScreen();
						}
					}).start();

				} catch (Exception e) {
					if (gAuth.getUrlType() == 1) {
						GRegister.listener.onError(new GyyxError(
								"error_data_format"));
					} else {

						Toast.makeText(
								GyRegisterActivity.this,
								RHelper.getStringResNameByName(
										GyRegisterActivity.this,
										"error_data_format"),
								Toast.LENGTH_LONG).show();
					}
					stopLoading();
					finish();
				}
			}
				break;
			case GyyxConfig.REGISTRATION_PHONE_FAIL: {

				// Starts from a generic message and replaces it with the server's
				// error_description when the reply carries one; the screen stays open so the user
				// can retry.
				String errorDescription = RHelper.getStringResNameByName(
						GyRegisterActivity.this, "error_data_format");
				// 优先使用服务器返回的错误描述
				if (message.obj != null) {
					try {
						errorDescription = ((JSONObject) message.obj)
								.getString("error_description");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(GyRegisterActivity.this, errorDescription,
						Toast.LENGTH_LONG).show();
			}
				break;
			// After storing the token, one worker thread runs GetUserInfo and then
			// getUserAccountPng. Each posts its own message back, so this handler can receive two
			// more messages for one reply.
			case GyyxConfig.POSTIVE_PHONE_COMPLETE: {
				try {
					JSONObject resultJson = (JSONObject) message.obj;
					token = resultJson.getString("access_token");
					SharedPreferences settings = getSharedPreferences(
							"TokenPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(
							"token",
							Base64.encode(Aes.encrypt(token.getBytes("UTF-8"),
									gAuth.getClientKey())));
					editor.commit();
					new Thread(new Runnable() {
						@Override
						public void run() {
							GetUserInfo(token);
							getUserAccountPng();
						}
					}).start();

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(
							GyRegisterActivity.this,
							RHelper.getStringResNameByName(
									GyRegisterActivity.this, "error_data_format"),
							Toast.LENGTH_LONG).show();
					stopLoading();
					finish();
				}
			}
				break;
			// Same fallback as the registration failure: the server description when present,
			// otherwise the generic text.
			case GyyxConfig.POSTIVE_PHONE_FAIL: {

				String errorDescription = RHelper.getStringResNameByName(
						GyRegisterActivity.this, "error_data_format");
				// 优先使用服务器返回的错误描述
				if (message.obj != null) {
					try {
						errorDescription = ((JSONObject) message.obj)
								.getString("error_description");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(GyRegisterActivity.this, errorDescription,
						Toast.LENGTH_LONG).show();

			}
				break;
			}
		}
	};

}

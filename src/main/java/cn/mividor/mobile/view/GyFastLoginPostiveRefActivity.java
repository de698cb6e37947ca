/*
 * Turns the account held in `token` into one bound to a phone number, using a phone number, an SMS
 * code and a password. The request runs on a worker thread and reports back through `handler`. On
 * success, the new `access_token` is AES-encrypted with the client key, Base64-encoded and saved
 * in "TokenPref". A second thread then fetches the account bitmap, and the token is passed to the
 * static listener. Skip and Back record fast-login info and pass the current token to the listener
 * without converting. `setMobileListener` must be called before any of these paths reaches
 * `gameCallback`.
 */
package cn.mividor.mobile.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GRegister;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.AppHelper;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.Util;
import cn.mividor.mobile.view.floating.GyyxFloatUserAccount;
import cn.mividor.mobile.view.widget.VerificationCodeWeight;

import org.json.JSONObject;

/**
 *  瞬间注册转正
 *  
 */
public class GyFastLoginPostiveRefActivity extends GyAbstractBaseActivity {
	/**
	 * Shared by every instance. `gameCallback` calls it without a null check.
	 */
	private static GyyxListener mobileListener = null;
	/**
	 * Must differ from `GyyxConfig.POSTIVE_PHONE_COMPLETE` and `POSTIVE_PHONE_FAIL`, because one
	 * switch handles all three codes.
	 */
	protected static final int USER_ACCOUNT_PNG_SUCCESS = 1;
	private EditText gy_pwd;
	private VerificationCodeWeight phoneNum;
	/**
	 * Starts as the intent extra and is replaced by `access_token` after a successful conversion.
	 * The bitmap fetch and the game callback read whichever value is current.
	 */
	private String token;
	private GAuth gAuth;
	private GRegister gRegister;
	private Handler handler;
	private boolean showGiftInfo; // 是否显示礼品信息
	private ProgressBar pb_loading;
	private Button btnNext;
	private Button btnSkip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showGiftInfo = getIntent().getBooleanExtra("showGiftInfo", false);
		token = getIntent().getStringExtra("token");
		// `gAuth` must be present. `initView` and the `GRegister` constructor both dereference it,
		// and `initView` also reads `token`, so these reads must come first.
		gAuth = getIntent().getParcelableExtra("gAuth");
		initView();
		gRegister = new GRegister(gAuth.getClientId(), gAuth.getClientKey(),
				gAuth.getExtendId());
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Every message, including the bitmap one, hides the progress bar and re-enables
				// both buttons.
				stopLoading();
				switch (msg.what) {
				case USER_ACCOUNT_PNG_SUCCESS:
					userAccountPngSuccess((Bitmap) msg.obj);
					break;
				case GyyxConfig.POSTIVE_PHONE_COMPLETE:
					// Runs before `gameCallback` so that the callback receives the new
					// `access_token`. If parsing fails, the callback still runs afterwards with
					// the old token.
					postiveSuccessCallBack(msg);
					gameCallback(token);
					finish();
					break;
				case GyyxConfig.POSTIVE_PHONE_FAIL:

					// 手机号转正失败
					postivePhoneFail(msg);
					break;
				default:
					break;
				}
			}
		};

	}

	public void postivePhoneFail(Message msg) {
		// Default text, kept when `msg.obj` is null or has no `error_description`.
		String error_postive = RHelper.getStringResNameByName(
				GyFastLoginPostiveRefActivity.this, "error_data_format");
		if (msg.obj != null) {

			try {
				error_postive = ((JSONObject) msg.obj)
						.getString("error_description");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Toast.makeText(GyFastLoginPostiveRefActivity.this, error_postive,
				Toast.LENGTH_LONG).show();
	}

	public void userAccountPngSuccess(Bitmap userBitmap) {
		String prompt = "";
		// A `urlType` of 1 shows the registration prompt. Any other value shows the conversion
		// prompt.
		if (gAuth.getUrlType() == 1) {
			prompt = "注册成功,";
		} else {
			prompt = "转正成功,";
		}
		// 显示用户名
		GyyxFloatUserAccount.showUserAccount(getApplicationContext(),
				userBitmap, prompt);
	}

	private void postiveSuccessCallBack(Message msg) {
		try {
			// A non-JSON object or a missing key jumps to the catch block, which shows an error
			// toast and finishes.
			token = ((JSONObject) msg.obj).getString("access_token");
			SharedPreferences settings = getSharedPreferences(
					"TokenPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// AES output is binary, so it is Base64-encoded to be stored as a string under
			// "token".
			editor.putString(
					"token",
					Base64.encode(Aes.encrypt(token.getBytes("UTF-8"),
							gAuth.getClientKey())));
			editor.commit();
			// The bitmap is fetched off the UI thread. The result comes back as
			// `USER_ACCOUNT_PNG_SUCCESS`.
			new Thread(new Runnable() {

				@Override
				public void run() {
					getUserAccountPng();
				}
			}).start();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(
					GyFastLoginPostiveRefActivity.this,
					RHelper.getStringResNameByName(
							GyFastLoginPostiveRefActivity.this,
							"error_data_format"), Toast.LENGTH_LONG).show();
			stopLoading();
			finish();
		}
	}

	/**
	 * Runs on the worker thread. A null bitmap sends no message, so no prompt appears.
	 */
	public void getUserAccountPng() {
		Bitmap userBitmap = Util.getUserAccountBitmap(token,
				GyFastLoginPostiveRefActivity.this, gAuth.getExtendId());
		if (userBitmap != null) {
			handler.obtainMessage(USER_ACCOUNT_PNG_SUCCESS, userBitmap)
					.sendToTarget();
		}
	}

	private void initView() {
		btnSkip = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_fastlogin_postive_skip"));
		btnNext = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_fastlogin_postive_next_step"));
		LinearLayout llGiftInfo = (LinearLayout) findViewById(RHelper
				.getIdResIDByName(this, "ll_fastlogin_postive_gift"));
		pb_loading = (ProgressBar) findViewById(RHelper.getIdResIDByName(this,
				"pb_loading"));
		gy_pwd = (EditText) findViewById(RHelper.getIdResIDByName(this,
				"et_fastlogin_postive_password"));
		phoneNum = (VerificationCodeWeight) findViewById(RHelper
				.getIdResIDByName(this, "et_fastlogin_postive_phone"));
		// The widget receives the token from the intent. Later changes to `token` are not passed
		// on to it.
		phoneNum.setToken(token);
		phoneNum.setData(gAuth.getClientId(), gAuth.getClientKey(),
				gAuth.getExtendId(),
				"MobilePhoneStageReg",
				new VerificationCodeWeight.verificationCodeListener() {

					@Override
					public void sendSmsStart() {
						pb_loading.setVisibility(View.VISIBLE);
					}

					@Override
					public void getVerificationErrorMsg(String errorMsg) {
						pb_loading.setVisibility(View.GONE);
						// "0" counts as no error, so only other messages are shown.
						if (!errorMsg.equals("0")) {
							showMessage(errorMsg);
						}
					}
				});
		if (showGiftInfo) {
			llGiftInfo.setVisibility(View.VISIBLE);
		}
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs before validation, so the info is saved even when the input is rejected.
				writeLoginInfoToSp();
				final String phone = phoneNum.getPhone();
				final String sms = phoneNum.getVerifivation();
				final String pwd = gy_pwd.getText().toString();
				// Only the SMS code and the password format are checked here. The phone number is
				// passed on as entered.
				if (null != sms && !sms.equals("")) {
					// 检验密码格式
					if (Util
							.isVerify(Util.VerificationType.PASSWORD, pwd)) {
						// Disables both buttons until a handler message calls `stopLoading`, so
						// the request cannot be submitted twice.
						startLoading();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The MAC address from the Wi-Fi info is sent with the request.
								// The outcome is posted to `handler`.
								gRegister.sendPositivePhoneReg(phone,
										pwd,
										sms,
										AppHelper.getWifiInfo(
												GyFastLoginPostiveRefActivity.this)
												.getMacAddress(),
										token,
										handler);
							}
						}).start();
					} else {
						gy_pwd.setError(RHelper.getStringResNameByName(
								GyFastLoginPostiveRefActivity.this,
								"gy_registration_password_fail"), null);
						// Clears the rejected password so the user types it again.
						gy_pwd.setText("");
					}
				} else {
					showMessage(RHelper.getStringResNameByName(
							GyFastLoginPostiveRefActivity.this,
							"gy_sms_fail"));
				}

			}
		});
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeLoginInfoToSp();
				gameCallback(token);
				finish();
			}
		});
	}

	private void showMessage(String msg) {
		Toast.makeText(GyFastLoginPostiveRefActivity.this, msg,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * 修改本地登录信息
	 */
	public void writeLoginInfoToSp() {
		SharedPreferences settings = getSharedPreferences("TokenPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("firstFastLoginTime",
				System.currentTimeMillis());
		// Each call resets `firstFastLoginTime` to the current time and sets the count to the
		// fixed value 2.
		editor.putInt("fastLoginCount", 2);
		editor.commit();
	}

	/**
	 * 回调游戏接口
	 * 
	 * @param token
	 */
	private void gameCallback(String token) {
		Bundle value = new Bundle();
		value.putString("token", token);
		SharedPreferences settings = getSharedPreferences("TokenPref",
				Context.MODE_PRIVATE);
		// Falls back to "-1" when no `pushId` is stored.
		final String pushId = settings.getString("pushId", "-1");
		if (null != pushId) {
			value.putString("pushId", pushId);
		} else {
			value.putString("pushId", "-1");
		}
		mobileListener.onComplete(value);
	}

	/**
	 * 显示loading
	 */
	private void startLoading() {
		pb_loading.setVisibility(View.VISIBLE);
		btnSkip.setClickable(false);
		btnNext.setClickable(false);
	}

	/**
	 * 隐藏loading
	 */
	private void stopLoading() {
		pb_loading.setVisibility(View.GONE);
		btnSkip.setClickable(true);
		btnNext.setClickable(true);
	}

	public GyyxListener getMobileListener() {
		return mobileListener;
	}

	public static void setMobileListener(GyyxListener mobileListener) {
		GyFastLoginPostiveRefActivity.mobileListener = mobileListener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event is handled. Repeats from a held key fall through to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			writeLoginInfoToSp();
			// `finish` only schedules the close, so `gameCallback` still runs afterwards.
			finish();
			gameCallback(token);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	void setContentView() {
		// The layout is looked up by its name at runtime rather than through an `R` constant.
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_fastlogin_postive_ref"));
	}

}

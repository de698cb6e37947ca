/*
 * Lets the user set a new password after confirming an SMS verification code. The intent supplies
 * the auth data, the account and a starting countdown. While that countdown runs, the resend
 * button is locked. Sending an SMS and submitting the new password each run on a worker thread,
 * and each reports back through `handler`, whose code runs on the UI thread. After the password
 * changes, the returned access token is encrypted and saved to preferences, the SDK session is
 * logged out and the screen closes.
 */
package cn.mividor.mobile.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GAuthPhone;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.Aes;
import cn.mividor.mobile.utils.Base64;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@GySetTitle(textResName = "gy_tv_set_pwd_title")
public class GyModifyPwdPhoneActivity extends GyAbstractBaseActivity {
	private ProgressBar pb_loading;
	private GAuth gAuth;
	private int countdown;
	private String phone;
	private Button gy_btn_pwd;
	private EditText gy_pwd;
	private EditText gy_sms;
	private Button btnSendSms;
	private GAuthPhone gAuthPhone;
	private String account;
	String token;
	public void onBack(View v) {
		back();
	}

	public void onPwd(View v) {
		// The button's own label holds the toggle state: the "show" label switches the field to
		// plain text, and any other label switches it back to masked.
		if (gy_btn_pwd.getText().toString().equalsIgnoreCase("显示密码")) {
			gy_pwd.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			gy_btn_pwd.setText("隐藏密码");
		} else {
			gy_pwd.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			gy_btn_pwd.setText("显示密码");
		}
	}
	/**
	 * Runs off the UI thread because sendSms does network work. It posts its outcome to `handler`
	 * as SEND_SMS_FAILED or SEND_SMS_COMPLETE.
	 */
	public void onBtnSms(View v){
		startLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				gAuthPhone.sendSms(GyModifyPwdPhoneActivity.this, account, gAuth.getToken(), handler,"ChangePassword");
			}
		}).start();
	}

	public void onAccountRegister(View v) {
		final String sms=gy_sms.getText().toString();
		final String passWord=gy_pwd.getText().toString();
		// An empty code stops submission with a field error. Otherwise the password must pass
		// Util.isVerify, and a rejected password is also cleared so the user retypes it.
		if(sms.equals("")||sms==null){
	           gy_sms.setError(RHelper.getStringResNameByName(GyModifyPwdPhoneActivity.this, "gy_sms_fail"), null);
		}else if (!Util.isVerify(Util.VerificationType.PASSWORD, passWord)) {
			gy_pwd.setError(RHelper
					.getStringResNameByName(GyModifyPwdPhoneActivity.this,
							"gy_registration_password_fail"), null);
			gy_pwd.setText("");
		} else {
			startLoading();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The request runs on a worker thread. sendModifyPwd always ends by posting 62
					// or 63 to `handler`, which hides the progress bar again.
					sendModifyPwd(passWord,sms, gAuth.getToken(), handler);
				}
			}).start();
		}
	}

	/**
	 * Ticks once per second through handlerModifyPwd, showing the value first and then
	 * decrementing it. From 60 the labels read 60 down to 1. On the 61st run, "0" is shown, the
	 * counter becomes -1, and the label is immediately replaced by the send text. The button is
	 * then re-enabled and restyled, about 60 seconds after the start.
	 */
	private Runnable countDownRunable = new Runnable() {
		@Override
		public void run() {
			btnSendSms.setText(countdown+"秒后重新获取");
			countdown--;
			if (countdown < 0) {
				btnSendSms.setText(RHelper.getStringResNameByName(GyyxMobile.activity, "gy_send_sms"));
				btnSendSms.setEnabled(true);
				btnSendSms.setBackgroundResource(RHelper.getDrawableResIDByName(GyyxMobile.activity, "find_password_btn_icon"));
				btnSendSms.setPadding(Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10), Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10));
				handlerModifyPwd.removeCallbacks(countDownRunable);
			} else {
				handlerModifyPwd.postDelayed(this, 1000);
			}
		}
	};
     
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, closes the screen, so holding the key
		// does not trigger it repeatedly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be looked up before initData, because initData disables btnSendSms.
		initView();
		initData();
	}

	private void initData() {
		gAuth = getIntent().getParcelableExtra("gauth");
		phone = getIntent().getStringExtra("phone");
		account = getIntent().getStringExtra("account");
		// Falls back to 60 seconds when the caller passes no "time" extra.
		countdown = getIntent().getIntExtra("time", 60);
		// gAuthPhone is created and the first countdown is started only when auth data was passed
		// in.
		if(gAuth!=null){
			gAuthPhone = new GAuthPhone(gAuth.getClientId(),gAuth.getClientKey(),gAuth.getExtendId());
			handlerModifyPwd.post(countDownRunable);
			btnSendSms.setEnabled(false);
	    	btnSendSms.setBackgroundColor(Color.rgb(187, 187, 187));
		}
	}

	private void initView() {
		btnSendSms=(Button)findViewById(RHelper.getIdResIDByName(this, "gy_btn_sms"));
		pb_loading = (ProgressBar) findViewById(RHelper.getIdResIDByName(this,
				"pb_loading"));
		gy_pwd = (EditText) findViewById(RHelper.getIdResIDByName(this,
				"gy_pwd"));
		gy_sms= (EditText) findViewById(RHelper.getIdResIDByName(this,
				"gy_sms"));
		gy_btn_pwd = (Button) findViewById(RHelper.getIdResIDByName(this,
				"gy_btn_pwd"));
	}

	private void back() {
		finish();
	}
    /**
     * handlerModifyPwd only drives the countdown. `handler` receives the network results, and
     * because it is created with the activity it handles them on the main thread.
     */
    private Handler handlerModifyPwd = new Handler();
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopLoading();
			switch (msg.what) {
			//校验验证码失败
			case GyyxConfig.SEND_SMS_FAILED:
				Toast.makeText(GyModifyPwdPhoneActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			//请求短信验证码成功
			case GyyxConfig.SEND_SMS_COMPLETE:
				try {
					// Takes the server's resend delay. If the key is missing, countdown keeps
					// whatever value it already had.
					countdown =((JSONObject)msg.obj).getInt("Countdown");
				}catch (JSONException e) {
				}
				btnSendSms.setEnabled(false);
		    	btnSendSms.setBackgroundColor(Color.rgb(187, 187, 187));
				handlerModifyPwd.post(countDownRunable);
				break;
			// Password changed. The access token is AES-encrypted with the client key,
			// Base64-encoded and stored as "token" in the private "TokenPref" preferences. The
			// logout and finish that follow run even if storing the token failed.
			case 62:
				stopLoading();
				try {
					JSONObject json = ((JSONObject) msg.obj);
					token = json.getString("access_token");
					// 把access_token储存至本地
					SharedPreferences settings = getSharedPreferences("TokenPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("token", Base64.encode(Aes.encrypt(token.getBytes("UTF-8"), gAuth.getClientKey())));
					editor.commit();
					Toast.makeText(GyModifyPwdPhoneActivity.this, RHelper.getStringResNameByName(GyModifyPwdPhoneActivity.this, "gy_tv_modify_pwd_success_phone"), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(GyModifyPwdPhoneActivity.this, RHelper.getStringResNameByName(GyModifyPwdPhoneActivity.this, "error_data_format"), Toast.LENGTH_LONG).show();
				}
				GyyxMobile.getInstance(GyModifyPwdPhoneActivity.this, gAuth.getClientId(), gAuth.getExtendId(), gAuth.getClientKey(), GyyxMobile.md5_extend_id).logout(GyyxMobile.logOutlistener);
				finish();
				break;
			case 63:
				// The generic format error is shown unless the server's JSON carries an
				// error_description. A null obj, from a timeout or an exception, keeps the generic
				// text.
				String errorMessage = RHelper.getStringResNameByName(GyModifyPwdPhoneActivity.this, "error_data_format");
				if (msg.obj != null) {
					try {
						errorMessage = ((JSONObject) msg.obj).getString("error_description");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Toast.makeText(GyModifyPwdPhoneActivity.this, errorMessage, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	private void startLoading(){
		pb_loading.setVisibility(View.VISIBLE);
	}
	private void stopLoading(){
		pb_loading.setVisibility(View.GONE);
	}
	/**
	 * Builds a signed form body. All parameters except sign and sign_type are added before the
	 * signature is computed, so only those are covered by it. The signature is an MD5.sign over
	 * the endpoint path plus UrlHelper.signString of those parameters, using the client key. A 200
	 * status posts 62 with the parsed JSON. Any other status posts 63 with the JSON. An empty
	 * response posts 63 with no payload, and so does any exception, including a non-JSON body.
	 */
	private void sendModifyPwd(String passWord, String verify_code, String token, Handler handler){
		try {
			HashMap<String,String> param = new HashMap<String,String>();
			param.put("grant_type", "verify_code");
			param.put("password", MD5.getDigest(passWord).toString());
			param.put("verify_code", verify_code);
			param.put("token", token);
			// The timestamp is in seconds, not milliseconds.
			param.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			param.put("sign", MD5.sign("/oauth2/token/NewPassword/?" + UrlHelper.signString(param), gAuth.getClientKey(), "UTF-8"));
			param.put("sign_type", GyyxConfig.SIGN_TYPE);
			RestResult restResult = NetHelper.gyyxHttpsApiRequest("POST", "https://ssl.vendor.example/oauth2/token/NewPassword/", UrlHelper.encodeQueryString(param));
			if(restResult.getContent()==null){
				Log.i("----->", "请求手机修改密码网络速度太慢没有返回值");
				handler.sendEmptyMessage(63);
			}else{
				JSONObject json = new JSONObject(restResult.getContent());
				if(restResult.getStatusCode()==200){
					Message message = handler.obtainMessage(62, json);
			        handler.sendMessage(message);
				}else{
					Log.i("----->", "请求手机修改密码" + restResult.getContent() + restResult.getStatusCode());
					Message msg = new Message();
					msg.obj = json;
					msg.what = 63;
					handler.sendMessage(msg);
				}
			}
		}catch (Exception e) {
			handler.sendEmptyMessage(63);
			e.printStackTrace();
		}
	}

	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_verifyfindpwd_ensure"));
	}
}

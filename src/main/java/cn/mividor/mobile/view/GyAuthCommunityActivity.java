/*
 * Screen that collects name, ID number, email and either a new password or an SMS code, then posts
 * them to an HTTPS endpoint chosen by the GAuth URL type: type 6 resets the password, type 7 binds
 * the phone handed over by the previous screen. The GAuth object, phone and account mask arrive as
 * intent extras in initData, and later steps read them from fields. Network calls run on new
 * background threads and report back only through the shared handler, whose message codes decide
 * toasts, logout and closing the screen. The resend button is driven by countDownRunable, which
 * reschedules itself on the same handler once a second.
 */
package cn.mividor.mobile.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GAuthPhone;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.MD5;
import cn.mividor.mobile.utils.NetHelper;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.RestResult;
import cn.mividor.mobile.utils.UrlHelper;
import cn.mividor.mobile.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本类用于输入姓名，身份证等信息，修改密码或绑定手机号
 */
public class GyAuthCommunityActivity extends GyAbstractBaseActivity {

	/**
	 * Set from the "gauth" extra in initData. Its URL type selects which form and which request
	 * are used, and its token, client id and key go into each request, so it must be set before
	 * any click handler runs.
	 */
	private GAuth gAuth;
	/**
	 * Message codes for handler. They must not coincide with GyyxConfig.SEND_SMS_COMPLETE or
	 * SEND_SMS_FAILED, because all of them are case labels in one switch.
	 */
	private static final int MODIPASSWOED_SUS = 0;// 修改密码成功
	private static final int MODIPASSWOED_FAIL = 1;// 修改密码失败
	private static final int AUTH_SUS = 2;
	private static final int AUTH_FAIL = 3;
	private Button btnAuth;
	private RelativeLayout rlAuth;
	private EditText etSms;
	private Button btnSendSms;
	private TextView tvTitle;

	private EditText etName;
	private EditText etEmail;
	private EditText etID;
	private EditText etNewPassword;
	private String phone;
	private TextView tvAccount; // 帐号掩码

	/**
	 * Seconds left before the resend button is enabled again. countDownRunable decrements it on
	 * each tick, and the SMS-complete message overwrites it with the server's value.
	 */
	private int countdown = 60; // 发送短信验证码时间秒

	private ProgressBar pbLoading; // 验证码发送 等待

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDeal = false;
		// Only the first press of Back is handled here; key repeats and other keys go to the
		// superclass. Returning true marks the event as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			isDeal = true;
		} else {
			isDeal = super.onKeyDown(keyCode, event);
		}
		return isDeal;
	}

	private String accountMask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before initData, because initData writes to the views that initView
		// looks up.
		initView();
		initData();
	}

	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_auth_community"));
	}

	private void initView() {
		tvTitle = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_title"));
		rlAuth = (RelativeLayout) findViewById(RHelper.getIdResIDByName(
				GyAuthCommunityActivity.this, "rl_sms_code"));
		btnAuth = (Button) findViewById(RHelper.getIdResIDByName(this,
				"btn_auth"));

		tvAccount = (TextView) findViewById(RHelper.getIdResIDByName(
				GyAuthCommunityActivity.this, "tv_account"));
		etName = (EditText) findViewById(RHelper.getIdResIDByName(
				GyAuthCommunityActivity.this, "et_auth_community_username"));
		etEmail = (EditText) findViewById(RHelper.getIdResIDByName(
				GyAuthCommunityActivity.this, "et_auth_community_email"));
		etID = (EditText) findViewById(RHelper.getIdResIDByName(
				GyAuthCommunityActivity.this, "et_auth_community_userid"));
		etSms = (EditText) findViewById(RHelper.getIdResIDByName(this,
				"et_sms_code"));
		etNewPassword = (EditText) findViewById(RHelper.getIdResIDByName(
				GyAuthCommunityActivity.this, "et_auth_community_pass"));
		btnSendSms = (Button) findViewById(RHelper.getIdResIDByName(
				GyAuthCommunityActivity.this, "btn_send_sms"));
		pbLoading = (ProgressBar) findViewById(RHelper.getIdResIDByName(
				GyAuthCommunityActivity.this, "pb_loading"));
		// Stays hidden until onSendSms starts a request.
		pbLoading.setVisibility(View.GONE);
	}

	/**
	 * 初始化数据，进入此页面是的数据传递
	 */
	private void initData() {
		// Starts the countdown at once, so the resend button stays disabled for about 60 seconds
		// on entry; the previous screen has already sent a code.
		handler.post(countDownRunable);
		gAuth = getIntent().getParcelableExtra("gauth");
		phone = getIntent().getStringExtra("phone");
		tvAccount.setText(getIntent().getStringExtra("AccountMask"));
		btnSendSms.setEnabled(false);
		btnSendSms.setBackgroundColor(Color.rgb(187, 187, 187));
		accountMask = getIntent().getStringExtra("AccountMask");// 设置帐号掩码
		// Type 6 shows the password form and type 7 the phone-binding form; any other type keeps
		// the layout as inflated.
		if (gAuth.getUrlType() == 6) {
			showPassWordView();
		}
		if (gAuth.getUrlType() == 7) {
			showAuthView();
		}
		tvAccount.setText(accountMask);
	}

	/**
	 * 显示手机绑定信息 手机绑定界面包括验证码
	 */
	private void showAuthView() {
		tvTitle.setText(RHelper.getStringResIDByName(
				GyAuthCommunityActivity.this, "gy_tv_auth_phone_title"));
		rlAuth.setVisibility(View.VISIBLE);
		// Binding does not change the password, so that field is hidden.
		etNewPassword.setVisibility(View.GONE);
		btnAuth.setText(RHelper.getStringResIDByName(
				GyAuthCommunityActivity.this, "gy_tv_auth_phone_title"));
	}

	/**
	 * 显示修改密码界面信息 不需要输入验证码
	 */
	private void showPassWordView() {
		tvTitle.setText(RHelper.getStringResIDByName(
				GyAuthCommunityActivity.this, "gy_tv_set_pwd_title"));
		// A password reset needs no SMS code, so the code row is hidden.
		rlAuth.setVisibility(View.GONE);
		btnAuth.setText(RHelper.getStringResIDByName(
				GyAuthCommunityActivity.this, "gy_tv_set_pwd_title"));
	}

	/**
	 * 获取页面信息，并校验是否应该信息
	 * 
	 * @return 错误信息，校验通过时为 null
	 */
	private String getErrorMessage() {
		// Each check overwrites ret, so the message for the last empty field in the order name,
		// ID, email, password is returned. For example, an empty name and an empty email give the
		// email message. For type 7 nothing is checked and null is returned.
		String ret = null;
		if (gAuth.getUrlType() == 6) {
			if (Util.isEmpty(etName.getText().toString())) {// 姓名
				ret = "姓名不能为空";
			}
			if (Util.isEmpty(etID.getText().toString())) { // 身份证
				ret = "身份证不能为空";
			}
			if (Util.isEmpty(etEmail.getText().toString())) {// 邮箱
				ret = "邮箱不能为空";
			}
			if (Util.isEmpty(etNewPassword.getText().toString())) { // 密码
				ret = "密码不能为空";
			}
		}
		return ret;
	}

	/**
	 * 点击确认动作
	 * 
	 * @param v
	 */
	public void onConfirmation(View v) {
		String message = getErrorMessage();
		if (message == null) {
			if (gAuth.getUrlType() == 6) {
				// The request blocks on the network, so it runs on a new thread. Its result comes
				// back only through handler.
				new Thread() {
					@Override
					public void run() {
						sendModifyPwdV2(etNewPassword.getText().toString(),// 密码
								etID.getText().toString(),// 身份证
								etEmail.getText().toString(),// 邮箱地址
								etName.getText().toString(),// 姓名
								handler);
					}
				}.start();
			}
			if (gAuth.getUrlType() == 7) {
				new Thread() {
					@Override
					public void run() {
						sendAuthV2(etSms.getText().toString(),
								etID.getText().toString(),
								etEmail.getText().toString(),
								etName.getText().toString(), handler);
					}
				}.start();
			}
		} else {

			Toast.makeText(GyAuthCommunityActivity.this, message,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param v
	 */
	public void onSendSms(View v) {
		// The button is disabled before the request so a second tap cannot send another code. The
		// countdown or the failure message enables it again.
		pbLoading.setVisibility(View.VISIBLE);
		btnSendSms.setEnabled(false);
		btnSendSms.setBackgroundColor(Color.rgb(187, 187, 187));
		new Thread() {
			@Override
			public void run() {
				GAuthPhone gAuthPhone = new GAuthPhone(gAuth.getClientId(),
						gAuth.getClientKey(), gAuth.getExtendId());
				// Uses the same "phone" extra that initData stored. The result arrives on handler
				// as SEND_SMS_COMPLETE or SEND_SMS_FAILED.
				gAuthPhone.sendSms(GyAuthCommunityActivity.this, getIntent()
						.getStringExtra("phone"), gAuth.getToken(), handler,
						"AuthPhoneOnPhone");
			}
		}.start();

	}

	/**
	 * 倒计时，当计时时间到了，显示重新发送发表验证码
	 */
	private Runnable countDownRunable = new Runnable() {
		@Override
		public void run() {
			// Shows the remaining seconds followed by the resend text. Starting at 60, the runs
			// show 60 down to 1. On the 61st run countdown drops to -1, so the label becomes the
			// send text and the button is restored, about 60 seconds after the start.
			btnSendSms.setText(countdown
					+ RHelper.getStringResNameByName(
							GyAuthCommunityActivity.this, "gy_re_send_sms"));
			countdown--;
			if (countdown < 0) {
				btnSendSms.setText(RHelper.getStringResNameByName(
						GyAuthCommunityActivity.this, "gy_send_sms"));
				btnSendSms.setEnabled(true);
				btnSendSms
						.setBackgroundResource(RHelper.getDrawableResIDByName(
								GyAuthCommunityActivity.this,
								"find_password_btn_icon"));
				// Padding is given in dp (4 at the sides, 10 at top and bottom) and converted to
				// pixels.
				btnSendSms.setPadding(
						Util.dip2px(GyyxMobile.activity, 4.0F),
						Util.dip2px(GyyxMobile.activity, 10.0F),
						Util.dip2px(GyyxMobile.activity, 4.0F),
						Util.dip2px(GyyxMobile.activity, 10.0F));
				// Drops any other pending tick, and the return skips rescheduling, so the
				// countdown stops here until a new code is sent.
				handler.removeCallbacks(countDownRunable);
				return;
			} else {
				// Runs this again one second later on the main-thread handler.
				handler.postDelayed(this, 1000);
			}

		}
	};

	@Override
	protected void onDestroy() {
		// Removing pending ticks keeps the runnable from touching views after the activity is
		// destroyed.
		handler.removeCallbacks(countDownRunable);
		super.onDestroy();
	}

	/**
	 * 返回处理
	 * 
	 * @param v
	 */
	public void onBack(View v) {
		back();
	}

	/**
	 * 请求手机修改密码接口
	 * 
	 * @param pwfInput
	 * @param cert_no
	 * @param mail
	 * @param true_name
	 * @param handler
	 */
	private void sendModifyPwdV2(String pwfInput, String cert_no, String mail,
			String true_name, Handler handler) {
		try {
			// The password, ID number, email and name each go through MD5.getDigest; only the
			// token is sent as it is.
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", gAuth.getToken());
			params.put("new_password", MD5.getDigest(pwfInput).toString());
			params.put("cert_no", MD5.getDigest(cert_no).toString());
			params.put("mail", MD5.getDigest(mail).toString());
			params.put("true_name", MD5.getDigest(true_name).toString());
			RestResult modifyResultBean = NetHelper.gyyxHttpsApiRequest("POST",
					"https://ssl.auth.example/oauth2/v2/user/NewPassword/",
					UrlHelper.encodeQueryString(params));
			// A null body is treated as a failure with no object, so the handler falls back to its
			// generic error text.
			if (modifyResultBean.getContent() == null) {
				Log.i("----->", "请求手机修改密码网络速度太慢没有返回值");
				handler.sendEmptyMessage(MODIPASSWOED_FAIL);
			} else {
				JSONObject jsonObject = new JSONObject(
						modifyResultBean.getContent());
				// Any status other than 200 is a failure. The parsed JSON goes to the handler,
				// which reads its "message" field.
				if (modifyResultBean.getStatusCode() == 200) {
					Message message = handler.obtainMessage(MODIPASSWOED_SUS,
							jsonObject);
					handler.sendMessage(message);
				} else {
					Log.i("----->", "请求手机修改密码"
							+ modifyResultBean.getContent()
							+ modifyResultBean.getStatusCode());
					Message msg = new Message();
					msg.obj = jsonObject;
					msg.what = MODIPASSWOED_FAIL;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			// Any exception, including a body that is not valid JSON, sends a failure with no
			// object.
			handler.sendEmptyMessage(MODIPASSWOED_FAIL);
			e.printStackTrace();
		}
	}

	/**
	 * 请求手机绑定接口
	 * 
	 * @param verify_code
	 * @param cert_no
	 * @param mail
	 * @param true_name
	 * @param handler
	 */
	private void sendAuthV2(String verify_code, String cert_no, String mail,
			String true_name, Handler handler) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", gAuth.getToken());
			params.put("verify_code", verify_code);
			params.put("cert_no", MD5.getDigest(cert_no).toString());
			params.put("mail", MD5.getDigest(mail).toString());
			params.put("true_name", MD5.getDigest(true_name).toString());
			// Unlike in the password request, the verify code and the phone number are sent
			// without a digest.
			params.put("phone_num", phone);
			RestResult modifyResultBean = NetHelper.gyyxHttpsApiRequest("POST",
					"https://ssl.auth.example/oauth2/v2/user/AuthPhone/",
					UrlHelper.encodeQueryString(params));
			if (modifyResultBean.getContent() == null) {
				Log.i("----->", "请求手机修改密码网络速度太慢没有返回值");
				handler.sendEmptyMessage(AUTH_FAIL);
			} else {
				JSONObject jsonObject = new JSONObject(
						modifyResultBean.getContent());
				if (modifyResultBean.getStatusCode() == 200) {
					Message message = handler.obtainMessage(AUTH_SUS,
							jsonObject);
					handler.sendMessage(message);
				} else {
					Log.i("----->", "请求手机修改密码"
							+ modifyResultBean.getContent()
							+ modifyResultBean.getStatusCode());
					Message msg = new Message();
					// This failure carries the server's message string rather than the JSON
					// object, because the AUTH_FAIL case casts obj to String. If "message" is
					// missing, the catch below sends a failure with no object.
					msg.obj = jsonObject.getString("message");
					msg.what = AUTH_FAIL;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(AUTH_FAIL);
			e.printStackTrace();
		}
	}

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views even when a worker thread sent the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MODIPASSWOED_SUS: // 修改密码成功
				// After a password change the current session is logged out before the screen
				// closes.
				GyyxMobile.getInstance(GyAuthCommunityActivity.this,
						gAuth.getClientId(), gAuth.getExtendId(),
						gAuth.getClientKey(), GyyxMobile.md5_extend_id)
						.logout(GyyxMobile.logOutlistener);
				Toast.makeText(GyAuthCommunityActivity.this,
						RHelper.getStringResNameByName(
						GyAuthCommunityActivity.this,"gy_tv_modify_pwd_success_phone"),
						Toast.LENGTH_LONG).show();
				finish();
				break;
			case MODIPASSWOED_FAIL: // 修改密码失败
				String errorMessage = RHelper.getStringResNameByName(
						GyAuthCommunityActivity.this, "error_data_format");
				if (msg.obj != null) {
					JSONObject jsonObject = (JSONObject) msg.obj;
					try {
						errorMessage = jsonObject.getString("message");
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				Toast.makeText(GyAuthCommunityActivity.this, errorMessage,
						Toast.LENGTH_LONG).show();
				break;
			case GyyxConfig.SEND_SMS_COMPLETE: // 短信验证码发送成功
				pbLoading.setVisibility(View.GONE);
				JSONObject json = (JSONObject) msg.obj;
				try {
					// The server's countdown replaces the local one; without a "Countdown" field
					// the countdown is reset to 60.
					countdown = Integer.valueOf(json.getString("Countdown"));
				} catch (JSONException e) {
					countdown = 60;
				}
				handler.post(countDownRunable);
				break;
			case GyyxConfig.SEND_SMS_FAILED: // 短信验证码发送失败
				pbLoading.setVisibility(View.GONE);
				// Re-enables the button so the user can request a code again.
				btnSendSms.setEnabled(true);
				Toast.makeText(GyAuthCommunityActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case AUTH_SUS:
				Toast.makeText(
						GyAuthCommunityActivity.this,
						RHelper.getStringResIDByName(
								GyAuthCommunityActivity.this,
								"gy_tv_auth_success_title"), Toast.LENGTH_LONG)
						.show();
				finish();
				break;
			case AUTH_FAIL:
				pbLoading.setVisibility(View.GONE);
				if (msg.obj != null) {

					Toast.makeText(GyAuthCommunityActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(GyAuthCommunityActivity.this, RHelper.getStringResIDByName(GyAuthCommunityActivity.this,"error_data_format"),
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Both supported types close the screen. For any other type Back does nothing, yet onKeyDown
	 * still reports it as handled.
	 */
	private void back() {
		if (gAuth.getUrlType() == 6) {
			finish();
		}
		if (gAuth.getUrlType() == 7) {
			finish();
		}
	}
}

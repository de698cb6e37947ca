/*
 * Lets the user confirm binding a phone to an account by entering an SMS code. onCreate masks the
 * phone number from the launch intent, disables the send button and starts a one-second resend
 * countdown. onSendSms and onAuthPhone run GAuthPhone calls on background threads, and those calls
 * report back through the shared handler by message code. The handler either restarts the
 * countdown with a value from the server, re-enables sending on failure, or shows a success dialog
 * that finishes the activity. countdown is shared between the handler and countDownRunable, and
 * both run on the main thread.
 */
package cn.mividor.mobile.view;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GAuthPhone;
import cn.mividor.mobile.module.GLogin;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

@GySetTitle(textResName = "gy_tv_auth_phone_title")
public class GyAuthPhoneConfirmActivity extends GyAbstractBaseActivity {

	private TextView tvAccount;
	private TextView tvPhone;
	private LinearLayout layoutPhoneConfirm;
	private EditText etSmsCode;
	private TextView tvAuthPhoneConfirm;
	private Button btnSendSms;
	private GAuthPhone gAuthPhone;
	private String token;
	private ProgressBar pbLoading;
	/**
	 * Seconds left before a resend is allowed; countDownRunable decrements it once per tick, and
	 * the handler overwrites it after each successful send.
	 */
	private int countdown=0;
	private GLogin gLogin;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gAuthPhone = new GAuthPhone(getIntent().getStringExtra("client_id"), getIntent().getStringExtra("client_key"), "");
		gLogin = new GLogin(getIntent().getStringExtra("client_id"), getIntent().getStringExtra("client_key"), "");
		tvAccount = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_account"));
		tvAccount.setText(intent.getStringExtra("AccountMask"));
		tvPhone = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_phone"));
		layoutPhoneConfirm = (LinearLayout) findViewById(RHelper.getIdResIDByName(this, "layout_phoneconfim"));
		tvPhone.setText(transferPhone(intent.getStringExtra("phone")));
		etSmsCode = (EditText) findViewById(RHelper.getIdResIDByName(this, "et_sms_code"));
		tvAuthPhoneConfirm = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_auth_phone_confirm"));
		btnSendSms = (Button) findViewById(RHelper.getIdResIDByName(this, "btn_send_sms"));
		pbLoading = (ProgressBar) findViewById(RHelper.getIdResIDByName(this, "pb_loading"));
		pbLoading.setVisibility(View.GONE);
		// Sending starts disabled and greyed, as if a code were already pending; the countdown
		// re-enables it, defaulting to 60 seconds when the intent gives no countdown.
		btnSendSms.setEnabled(false);
		btnSendSms.setBackgroundColor(Color.rgb(187,187,187));
		countdown = getIntent().getIntExtra("countdown", 60);
		handler.post(countDownRunable);
	}
	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, "gy_activity_auth_phone_confirm"));

	}
	/**
	 * Rejects an empty code with a toast; otherwise shows the spinner and submits the phone number
	 * from the intent plus the typed code off the main thread, with the outcome arriving as
	 * AUTH_PHONE_COMPLETE or AUTH_PHONE_FAILED.
	 */
	public void onAuthPhone(View view) {
		if (etSmsCode.getText().toString().equalsIgnoreCase("")) {
			Toast.makeText(GyAuthPhoneConfirmActivity.this,
					RHelper.getStringResNameByName(this, "gy_sms_code_empty"), Toast.LENGTH_LONG)
					.show();
		} else {
			pbLoading.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					gAuthPhone.authPhone(GyAuthPhoneConfirmActivity.this,
							getIntent().getStringExtra("phone"),
							etSmsCode.getText().toString(), handler);
				};
			}.start();
		}
	}

	public void onBack(View view) {
		finish();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GyyxConfig.SEND_SMS_COMPLETE:
				tvAuthPhoneConfirm.setVisibility(View.VISIBLE);
				pbLoading.setVisibility(View.GONE);
				// A missing Countdown key makes getString throw JSONException, so the wait falls
				// back to 60 seconds; the button stays disabled until the restarted countdown
				// ends.
				JSONObject result = (JSONObject) msg.obj;
				try {
					countdown = Integer.valueOf(result.getString("Countdown"));
				} catch (JSONException e) {
					countdown = 60;
				}
				handler.post(countDownRunable);
				break;
			case GyyxConfig.SEND_SMS_FAILED:
				pbLoading.setVisibility(View.GONE);
				// Only a failure re-enables the button here, since after a success the countdown
				// does that.
				btnSendSms.setEnabled(true);
				Toast.makeText(GyAuthPhoneConfirmActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case GyyxConfig.AUTH_PHONE_COMPLETE:
				pbLoading.setVisibility(View.GONE);
				// The success dialog copies the account and masked phone text already shown on
				// this screen rather than rereading the intent.
				Dialog dialog = new Dialog(
						GyAuthPhoneConfirmActivity.this,
						RHelper.getStyleResIDByName(
								GyAuthPhoneConfirmActivity.this,
								"gyyx_dialog_white"));
				dialog.setContentView(RHelper.getLayoutResIDByName(
						GyAuthPhoneConfirmActivity.this,
						"gy_dialog_auth_phone_success"));
				Button btnKown = (Button) dialog.findViewById(RHelper
						.getIdResIDByName(GyAuthPhoneConfirmActivity.this,
								"btn_kown"));
				TextView tvAccount = (TextView) dialog.findViewById(RHelper
						.getIdResIDByName(GyAuthPhoneConfirmActivity.this,
								"tv_account"));
				tvAccount
						.setText(GyAuthPhoneConfirmActivity.this.tvAccount.getText());
				TextView tvPhone = (TextView) dialog.findViewById(RHelper
						.getIdResIDByName(GyAuthPhoneConfirmActivity.this,
								"tv_phone"));
				tvPhone.setText(GyAuthPhoneConfirmActivity.this.tvPhone.getText());
				btnKown.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Confirming dismisses the dialog, sets result code 0 with no data and
						// closes the activity.
						dialog.dismiss();
						GyAuthPhoneConfirmActivity.this.setResult(0, null);
						finish();
					}
				});
				Window dialogWindow = dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.height = Util
						.getInt(GyAuthPhoneConfirmActivity.this, 400);
				lp.width = Util.getInt(GyAuthPhoneConfirmActivity.this, 460);
				dialogWindow.setAttributes(lp);
				dialogWindow.setBackgroundDrawable(null);
				// The back key can cancel the dialog without finishing the activity, but touches
				// outside the dialog are ignored.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				break;
			case GyyxConfig.AUTH_PHONE_FAILED:
				pbLoading.setVisibility(View.GONE);
				Toast.makeText(GyAuthPhoneConfirmActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Greys and disables the button before the request so it cannot be pressed twice; the response
	 * arrives as SEND_SMS_COMPLETE or SEND_SMS_FAILED.
	 */
	public void onSendSms(View view) {
		pbLoading.setVisibility(View.VISIBLE);
		tvAuthPhoneConfirm.setVisibility(View.INVISIBLE);
		btnSendSms.setEnabled(false);
		btnSendSms.setBackgroundColor(Color.rgb(187,187,187));
		new Thread() {
			public void run() {
				gAuthPhone.sendSms(GyAuthPhoneConfirmActivity.this, getIntent()
						.getStringExtra("phone"), token, handler,
						"AuthPhoneOnPhone");
			};
		}.start();
	}

	/**
	 * Keeps the first three and last two characters with six asterisks between them, so
	 * 13812345678 becomes 138******78; null, empty or strings of four characters or fewer come
	 * back unchanged.
	 */
	private String transferPhone(String phone) {
		if (phone == null || phone.equalsIgnoreCase("")) {
			return phone;
		} else if (phone.length() > 4) {
			phone = phone.substring(0, 3) + "******"
					+ phone.substring(phone.length() - 2, phone.length());
		} else {
			return phone;
		}
		return phone;
	}
	
	/**
	 * Runs on the main thread once a second, showing the current count and then decrementing it.
	 * With countdown 2 the label shows 2, then 1, and on the third run the decrement reaches -1,
	 * so the label, background and padding are reset and the button is enabled without
	 * rescheduling.
	 */
	private Runnable countDownRunable = new Runnable() {
		
		@Override
		public void run() {
			btnSendSms.setText(countdown
					+ RHelper.getStringResNameByName(GyAuthPhoneConfirmActivity.this,
							"gy_re_send_sms"));
			countdown--;
			if (countdown < 0) {
				btnSendSms.setText(RHelper.getStringResNameByName(GyAuthPhoneConfirmActivity.this,
						"gy_send_sms"));
				btnSendSms.setEnabled(true);
				btnSendSms.setBackgroundResource(RHelper.getDrawableResIDByName(GyAuthPhoneConfirmActivity.this,
						"find_password_btn_icon"));
				btnSendSms.setPadding(Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10), Util.dip2px(GyyxMobile.activity, 4),
						Util.dip2px(GyyxMobile.activity, 10));
				handler.removeCallbacks(countDownRunable);
			} else {
				handler.postDelayed(this, 1000);
			}

		}
	};

	@Override
	protected void onDestroy() {
		// Drops any pending tick so the runnable does not touch views after the activity is
		// destroyed.
		handler.removeCallbacks(countDownRunable);
		super.onDestroy();
	}

}

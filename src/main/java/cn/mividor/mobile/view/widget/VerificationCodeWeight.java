/*
 * A compound view that collects a phone number and an SMS code and sends the SMS request. A click
 * on the send button notifies the listener, checks the phone, and either starts a background
 * thread that asks GAuthPhone to send the SMS or posts a failure to the handler. The handler
 * reports each outcome to the listener through errorMeg, with "0" meaning success; on success it
 * greys the button and runs a one-second countdown that re-enables it. setData and setListener
 * must be called before the first click, because both the click and the handler call the listener
 * without checking it.
 */
package cn.mividor.mobile.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GAuthPhone;
import cn.mividor.mobile.module.GyyxConfig;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述：验证码验证组件
 *
 */
public class VerificationCodeWeight extends RelativeLayout {

	private EditText et_phone;
	private EditText et_sms_code;
	private Button   btn_send_sms;
	
	private String	 clientID; 
	private String   clientKey;
	private String   extendID;
	private String	 type;
	private Context  context;
	private String   phone;
	private String   token;
	
	public interface verificationCodeListener {
		public void sendSmsStart();
		
		public void getVerificationErrorMsg(String errorMsg);
	}
	
	private verificationCodeListener listener;
	/**
	 * Set by checkPhone or by handler messages and read by the handler after every message; "0" is
	 * the success value.
	 */
	private String 					 errorMeg  = "0";
	private int					     countdown = 60;
	
	/**
	 * No Looper is passed, so the handler binds to the thread that builds the view; GAuthPhone
	 * posts results from the worker thread, and they are handled here on the UI thread.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			    // 短信发送成功
			    case GyyxConfig.SEND_SMS_COMPLETE:
			    	errorMeg = "0";
			    	try {
						// If the response has no "Countdown", the exception is ignored and
						// countdown keeps its current value.
						countdown = ((JSONObject)(msg.obj)).getInt("Countdown");
					} catch (JSONException e) {
					}
					btn_send_sms.setEnabled(false);
					btn_send_sms.setBackgroundColor(Color.rgb(187, 187, 187));
					handler.post(countDownRunable);
			    	break;
			    // 短信发送失败
			    case GyyxConfig.SEND_SMS_FAILED:
			    	// The failure message from processData carries no obj, so the text that
			    	// checkPhone put in errorMeg is kept.
			    	if (msg.obj != null)
			    		errorMeg = msg.obj.toString();
			    	break;
			}
			// Runs for every message, including types not matched above, so the listener always
			// gets the current errorMeg.
			listener.getVerificationErrorMsg(errorMeg);
		}
	};
	
	/**
	 * Shows the count, then decrements it. Starting at 60, the label shows 60 down to 1 one second
	 * apart; the run that shows 0 drops countdown to -1 and at once restores the button.
	 */
	private Runnable countDownRunable = new Runnable() {
		
		@Override
		public void run() {
			btn_send_sms.setText(countdown + "后获取");
			countdown--;
			if (countdown < 0) {
				btn_send_sms.setText(RHelper.getStringResNameByName(GyyxMobile.activity, "gy_send_sms"));
				btn_send_sms.setEnabled(true);
				btn_send_sms.setBackgroundResource(RHelper.getDrawableResIDByName(GyyxMobile.activity, "find_password_btn_icon"));
				// Sets padding back to 4dp horizontal and 10dp vertical, converted to pixels,
				// after the background is replaced.
				btn_send_sms.setPadding(Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10), Util.dip2px(GyyxMobile.activity, 4), Util.dip2px(GyyxMobile.activity, 10));
				// Drops any copy of this runnable still queued, so the countdown cannot tick
				// again.
				handler.removeCallbacks(countDownRunable);
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	public VerificationCodeWeight(Context context) {
		super(context);
		initView(context);
	}
	
	public VerificationCodeWeight(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public VerificationCodeWeight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public void setPhoneVisibility(boolean visibility) {
		et_phone.setVisibility(visibility ? VISIBLE : GONE);
	}
	
	public void setData(String clientID, String clientKey, String extendID, String type) {
		this.clientID  = clientID;
		this.clientKey = clientKey;
		this.extendID = extendID;
		this.type 	  = type;
	}
	
	public void setData(String clientID, String clientKey, String extendID, String type, verificationCodeListener listener) {
		setData(clientID, clientKey, extendID, type);
		setListener(listener);
	}
	
	public void setListener(verificationCodeListener listener) {
		this.listener = listener;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getPhone() {
		return Util.isEmpty(phone) ? et_phone.getText().toString() : phone;
	}
	
	public String getVerifivation() {
		return et_sms_code.getText().toString();
	}
	
	/**
	 * Layout and view ids are looked up by resource name through RHelper rather than by generated
	 * R constants.
	 */
	private void initView(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(RHelper.getLayoutResIDByName(context, "gy_widget_verification_code"), this, true);
		et_phone 	  = (EditText) findViewById(RHelper.getIdResIDByName(context, "et_phone"));
		et_sms_code   = (EditText) findViewById(RHelper.getIdResIDByName(context, "et_sms_code"));
		btn_send_sms  = (Button)   findViewById(RHelper.getIdResIDByName(context, "btn_send_sms"));
		initData();
	}
	
	private void initData() {
		btn_send_sms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.sendSmsStart();
				processData();
			}
		});
	}
	
	private void processData() {
		// A number passed to setPhone goes before the input field.
		final String phone = getPhone();
		if (checkPhone(phone)) {
			// The network call runs off the UI thread; its outcome arrives through the handler
			// passed to sendSms.
			new Thread() {
				public void run() {
					GAuthPhone gAuthPhone = new GAuthPhone(clientID, clientKey, extendID);
					gAuthPhone.sendSms(context, phone, token, handler, type);
				};
			}.start();
		}else {
			handler.sendEmptyMessage(GyyxConfig.SEND_SMS_FAILED);
		}
	}
	
	/**
	 * Besides returning the result, this sets errorMeg on an empty or invalid number and leaves it
	 * unchanged when the number passes.
	 */
	private boolean checkPhone(String phone) {
		boolean flag = false;
		if (Util.isEmpty(phone)) {
			errorMeg = RHelper.getStringResNameByName(context, "gy_phone_empty");
		}else if (!Util.isVerify(Util.VerificationType.PHONE, phone)) {
			errorMeg = RHelper.getStringResNameByName(context, "gy_phone_error");
		}else {
			flag = true;
		}
		return flag;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
}

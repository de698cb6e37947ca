/*
 * Collects a phone number, an optional QQ and a question for a customer-service request handled by
 * a GCustomer passed in the intent. onCreate fetches a GMDI string in the background for display,
 * and onSure validates the input and submits it on another thread. Both report through one handler
 * by message code. Leaving by the on-screen back, the back key or a successful submit goes through
 * back(), which reopens the account screen unless the activity was opened from the floating
 * window.
 */
package cn.mividor.mobile.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GCustomer;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.Util;

@GySetTitle(textResName = "gy_tv_customer_service")
public class GyCustomerServiceActivity extends GyAbstractBaseActivity {

	private EditText etPhone;
	private EditText etQQ;
	private EditText etQution;
	/**
	 * Defaults to true, meaning opened from the floating window, when the intent lacks the extra.
	 */
	private boolean isFloat=true;
	private GCustomer gCustomer;
	private TextView tv_gmdi;
	
	public void onBack(View v) {
		back();
	}
	
	/**
	 * Checks in order that the phone number is non-empty and well formed and that the question is
	 * non-empty, stopping at the first failure; QQ is sent unchecked. The value returned by
	 * pushCustomer is run as a new thread's Runnable.
	 */
	public void onSure(View v) {
		String phoneStr=etPhone.getText().toString();
		String qutionStr=etQution.getText().toString(); 
		if (Util.isEmpty(phoneStr)) {
			etPhone.setError(RHelper.getStringResNameByName(this, "gy_phone_empty"), null);
			Toast.makeText(this, RHelper.getStringResNameByName(this, "gy_phone_empty"), Toast.LENGTH_SHORT).show();;
		} else if (!Util.isVerify(Util.VerificationType.PHONE, phoneStr)){
			etPhone.setError(RHelper.getStringResNameByName(this, "gy_phone_error"), null);
			Toast.makeText(this, RHelper.getStringResNameByName(this, "gy_phone_error"), Toast.LENGTH_SHORT).show();;
		} else if (Util.isEmpty(qutionStr)) {
			Toast.makeText(this, RHelper.getStringResNameByName(this, "gy_tv_qution_empty_fail"), Toast.LENGTH_SHORT).show();;
		} else {
			new Thread(gCustomer.setContext(this).pushCustomer(phoneStr,etQQ.getText().toString(),qutionStr,handler)).start();
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read first because the GMDI thread started below uses it.
		gCustomer=(GCustomer) getIntent().getSerializableExtra("customer");
		super.onCreate(savedInstanceState);
		new Thread() {
			public void run() {
				String gmdi = gCustomer.setContext(GyCustomerServiceActivity.this).pushGMDI();
				// The handler was created on the main thread and processes this message only after
				// onCreate returns, so initView has already found tv_gmdi when the GMDI result is
				// shown.
				Message msg = new Message();
				msg.what = GCustomer.GMDI;
				msg.obj = gmdi;
				handler.sendMessage(msg);
			};
		}.start();
		isFloat=getIntent().getBooleanExtra("isFloat", true);
		initView();
	}

	private void initView() {
		etPhone=(EditText)findViewById(RHelper.getIdResIDByName(this, "et_phone"));
		etQQ=(EditText)findViewById(RHelper.getIdResIDByName(this, "et_qq"));
		etQution=(EditText)findViewById(RHelper.getIdResIDByName(this, "et_qution"));
		tv_gmdi=(TextView)findViewById(RHelper.getIdResIDByName(this, "tv_gmdi"));
	}
	
	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, "gy_activity_customer_service"));

	}
	/**
	 * 消息
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GCustomer.GCUSTOMER_NETFAIL:
				showMeg(RHelper.getStringResNameByName(GyCustomerServiceActivity.this, "error_request"));
				break;
			case GCustomer.GCUSTOMER_SUS:
				showMeg(msg.obj.toString());
				back();
				break;
			case GCustomer.GCUSTOMER_FAIL:
				showMeg(msg.obj.toString());
				break;
			case GCustomer.GMDI:
				if (msg.obj != null) {
					tv_gmdi.setText(msg.obj.toString());
				}
				break;
			}
		}
	};
	
	private void showMeg(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event is taken over, so it follows the same route as the
		// on-screen back button; repeated events go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void back() {
		//非悬浮窗入口时返回账号界面
		if (!isFloat) {
			GyyxMobile.getgLogin().showAccountActivity();
		}
		finish();
	}
}

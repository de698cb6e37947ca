/*
 * Shown after a recharge step, and behaves according to gauth.getUrlType(). Type 4 hides the
 * completed-payment text and lets "pass" open the recharge screen. Type 5 reports success to
 * GyRechargeActivity.listener on both "pass" and back. Any other type reports a cancel on back.
 */
package cn.mividor.mobile.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.utils.RHelper;

@GySetTitle(textResName = "gy_postive_prompt_title")
public class GyPostivePromptActivity extends GyAbstractBaseActivity {

	private TextView tvCompletePay;
	private GAuth gauth;
	public void onRegister(View v) {
		// Reuses the inherited intent, so every extra passed to this screen reaches the register
		// screen.
		intent.setClass(this, GyRegisterActivity.class);
		startActivity(intent);
		finish();
	}

	public void onPass(View v) {
		if (gauth.getUrlType() == 4) {
			intent.setClass(this, GyRechargeActivity.class);
			startActivity(intent);
		}
		if (gauth.getUrlType() == 5) {
			// With any other type than 4 or 5, "pass" only closes this screen.
			GyRechargeActivity.listener.onComplete(intent.getExtras());
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBack(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void onBack(View sender){
		// 已支付（5）时返回也是支付成功
		if (gauth.getUrlType() == 5) {
			GyRechargeActivity.listener.onComplete(intent.getExtras());
		} else {
			GyRechargeActivity.listener.onCancel();
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	

	private void initView() {
		tvCompletePay = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_complete_pay"));
		// gauth must be present in the intent. onPass and onBack read it without a null check.
		gauth = intent.getParcelableExtra("gauth");
		if (gauth.getUrlType() == 4) {
			tvCompletePay.setVisibility(View.GONE);
		}

	}

	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, "gy_activity_postive_prompt"));
	}
}

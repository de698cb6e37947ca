/*
 * Shows, read-only, the account name and masked phone number passed in the launch intent for an
 * account whose phone is already bound; the back handler only finishes the activity.
 */
package cn.mividor.mobile.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.utils.RHelper;

@GySetTitle(textResName = "gy_tv_auth_phone_title")
public class GyAuthedPhoneActivity extends GyAbstractBaseActivity {

	private TextView tvAccount;
	private TextView tvPhone;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tvAccount = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_account"));
		tvPhone = (TextView) findViewById(RHelper.getIdResIDByName(this, "tv_phone"));
		// Extras are shown exactly as given; no masking happens here.
		tvAccount.setText(intent.getStringExtra("Account"));
		tvPhone.setText(intent.getStringExtra("PhoneNumberMask"));
	}
	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, "gy_activity_authed_phone"));
		
	}
	public void onBack(View sender){
		finish();
	}
}

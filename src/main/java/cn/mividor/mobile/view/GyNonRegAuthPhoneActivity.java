/*
 * A small screen with two actions: back closes it, and onRegAccount starts GyyxMobile's positive
 * flow and then closes.
 */
package cn.mividor.mobile.view;

import android.view.View;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.utils.RHelper;

@GySetTitle(textResName = "gy_tv_auth_phone_title")
public class GyNonRegAuthPhoneActivity extends GyAbstractBaseActivity {
       
	public void onBack(View sender) {
		finish();
	}
	public void onRegAccount(View sender){
		// Passes empty client id, extend id and key, plus the "orientation" extra (default 0) from
		// the inherited `intent`.
		GyyxMobile.getInstance(GyyxMobile.activity, "", "", "", GyyxMobile.md5_extend_id).positive(intent.getIntExtra("orientation", 0), GyyxMobile.postivelistener);
		finish();
	}
	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, "gy_activity_non_reg_auth_phone"));
	}

}

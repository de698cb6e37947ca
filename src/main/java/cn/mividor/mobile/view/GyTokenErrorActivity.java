/*
 * Shows the relogin screen: back simply finishes, while relogin starts a normal login with the
 * inherited orientation on the GyyxMobile instance for the stored host activity, then finishes.
 */
package cn.mividor.mobile.view;

import android.view.View;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.annotate.GySetTitle;
import cn.mividor.mobile.utils.RHelper;

@GySetTitle(textResName = "gy_tv_relogin")
public class GyTokenErrorActivity extends GyAbstractBaseActivity {

	@Override
	void setContentView() {
		
		setContentView(RHelper.getLayoutResIDByName(this,
				"gy_activity_relogin"));
	}

	public void onBack(View sender) {
		finish();
	}

	public void onReLogin(View v){
		GyyxMobile.getInstance(GyyxMobile.activity, "", "", "", GyyxMobile.md5_extend_id).normalLogin(orientation);
		finish();
	}
}

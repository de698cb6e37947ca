package cn.mividor.mobile.view;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import cn.mividor.mobile.utils.RHelper;

@Deprecated
public class GyCopyrightActivity extends GyAbstractBaseActivity {

	private TextView tvCopyrightStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		tvCopyrightStr=(TextView)findViewById(RHelper.getIdResIDByName(this, "tv_copyright_context"));
		// ScrollingMovementMethod lets the TextView scroll long text by itself, without a
		// surrounding ScrollView.
		tvCopyrightStr.setMovementMethod(new ScrollingMovementMethod());
		
	}
	
	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, "gy_activity_copyright"));

	}

}

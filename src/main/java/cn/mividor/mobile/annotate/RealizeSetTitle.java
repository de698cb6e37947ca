/*
 * Sets a TextView's text from the string resource that the Activity's GySetTitle annotation names,
 * resolved through RHelper.
 */
package cn.mividor.mobile.annotate;

import android.app.Activity;
import android.widget.TextView;

import cn.mividor.mobile.utils.RHelper;

public class RealizeSetTitle {
	
	private Activity acivity;

	
	private RealizeSetTitle(Activity acivity){
		this.acivity = acivity;
	}
	
	public static RealizeSetTitle get(Activity acivity){
		return new RealizeSetTitle(acivity);
	}

	public void AutoSetText(TextView v) {
		Class<? extends Activity> clazz = acivity.getClass();
		// GySetTitle is not marked inherited, so only the concrete Activity class is checked.
		GySetTitle annotate = clazz.getAnnotation(GySetTitle.class);
		if(annotate != null && v != null){
			String title = RHelper.getStringResNameByName(acivity, annotate.textResName());
			v.setText(title);
		}
		
	}
	
}

// Stand-in for the security vendor's engine helper (cn.mividor.extension.bangcle.BangcleHelper); the engine
// itself can't be had, so this only logs that the app was handed to it.
package cn.mividor.extension.bangcle;

import android.app.Activity;
import android.util.Log;

import cn.mividor.extension.common.GyyxConfigParameters;

public class BangcleHelper {

	public void startProcessListener(Activity activity, GyyxConfigParameters config) {
		Log.i("----->", "BangcleHelper.startProcessListener " + activity.getPackageName() + " app_id="
				+ (config == null ? null : config.getAppId()));
	}
}

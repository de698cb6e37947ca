/*
 * Reads the device IMEI through TelephonyManager; any exception, such as a missing permission, is
 * logged, and it or a null id yields an empty string.
 */
package cn.mividor.extension.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Utils {

	/**
	 * 获取imei，无权限或取不到时返回 ""
	 */
	public static String getimei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		} catch (Exception e) {
			Log.w("----->", "getimei: " + e);
		}
		return imei == null ? "" : imei;
	}
}

/*
 * Returns the Wi-Fi MAC address from WifiManager's connection info; an exception, missing
 * connection info or null address gives an empty string, so callers such as CrashReporter never
 * receive null.
 */
package cn.mividor.extension.crashreporter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class DeviceInfo {

	/**
	 * 获取mac地址，无权限或取不到时返回 ""
	 */
	public static String getMacAddr(Context context) {
		String mac = null;
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		} catch (Exception e) {
			Log.w("----->", "getMacAddr: " + e);
		}
		return mac == null ? "" : mac;
	}
}

/*
 * Writes debug, warning and error logs under the tag ---->, and reads Wi-Fi and connectivity state
 * from system services.
 */
package cn.mividor.mobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 日志与网络状态
 */
public class AppHelper {

	public static void logD(String msg) {
		Log.d("----->", msg);
	}

	public static void logW(String msg) {
		Log.w("----->", msg);
	}

	public static void logE(String msg, Exception e) {
		Log.e("----->", msg, e);
	}

	public static WifiInfo getWifiInfo(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which reads as unavailable, and so does a network that is
		// still connecting.
		return info != null && info.isConnected();
	}
}

/*
 * Gathers the MAC address, IMEI, model and API level by delegating to AppHelper, Util and Build;
 * the IMEI comes back empty when it can't be read.
 */
package cn.mividor.mobile.utils;

import android.content.Context;
import android.os.Build;

/**
 * 设备信息
 */
public class DeviceInfo {

	public static String getMacAddr(Context context) {
		return AppHelper.getWifiInfo(context).getMacAddress();
	}

	public static String getImei(Context context) {
		return Util.getimei(context);
	}

	public static String getDeviceModel(Context context) {
		return Build.MODEL;
	}

	public static int getApiLevel(Context context) {
		return Build.VERSION.SDK_INT;
	}
}

/*
 * Groups input checks, dp-to-pixel conversion, device and network lookups, and the account-image
 * fetch. The IP, IMEI and account-image lookups report failure as an empty string or null rather
 * than as an exception.
 */
package cn.mividor.mobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;

/**
 * 校验、尺寸与设备信息等工具
 */
public class Util {

	public enum VerificationType {
		PHONE, PASSWORD
	}

	/**
	 * 手机号：1开头的11位数字；密码：4-16位可见字符，不含 < 和 >
	 */
	public static boolean isVerify(VerificationType type, String value) {
		// The value must be non-null, and any type other than PHONE is checked as a password.
		if (type == VerificationType.PHONE) {
			return value.matches("1[0-9]{10}");
		}
		// The ranges cover printable ASCII from 0x21 to 0x7e except 0x3c and 0x3e, so spaces and
		// non-ASCII text also fail.
		return value.matches("^[\\x21-\\x3b\\x3d\\x3f-\\x7e]{4,16}$");
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds positive results to the nearest pixel: 3dp at
		// density 1.5 is 4.5, which gives 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 设计尺寸（dp）换算成像素，用于对话框宽高
	 */
	public static int getInt(Context context, int value) {
		return dip2px(context, value);
	}

	/**
	 * 本机IPv4地址，取不到时为""
	 */
	public static String getIP() {
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e("----->", "getIP", e);
		}
		return "";
	}

	/**
	 * IMEI，取不到（无权限或新系统）时为""
	 */
	public static String getimei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * 分辨率：宽x高
	 */
	public static String getResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A 1080 by 1920 display gives 1080x1920.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/**
	 * 从服务器取账号图片（账号名），取不到时为null
	 */
	public static Bitmap getUserAccountBitmap(String token, Context context, String extendId) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("access_token", token);
		param.put("i", extendId);
		// The token and id are URL-encoded into the query; a failed request gives null here, and
		// so does an image that didn't decode.
		RestResultCookie result = NetHelper.gyyxHttpsApiRequest("https://ssl.passport.example/oauth2/user/AccountPng/?"
				+ UrlHelper.encodeQueryString(param));
		return result == null ? null : result.getBit();
	}
}

/*
 * Serialises a lianlian PayOrder to JSON and builds the string its signature covers. It also
 * offers lenient JSON parsing and a one-button dialog. The reply checker uses the same sortParam,
 * so orders and replies are signed alike.
 */
package cn.mividor.mobile.pay.lianlian;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONObject;

public class BaseHelper {

	public static String toJSONString(PayOrder order) {
		return new JSONObject(order.params).toString();
	}

	/**
	 * 待签名串: 除 sign 外的非空参数按名称排序, 以 key=value&key=value 连接
	 */
	public static String sortParam(PayOrder order) {
		return sortParam(new JSONObject(order.params));
	}

	static String sortParam(JSONObject json) {
		// A TreeSet sorts the keys, since JSONObject gives no key order; the sorting is what lets
		// both sides build the same string.
		TreeSet<String> keys = new TreeSet<String>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		StringBuilder content = new StringBuilder();
		for (String key : keys) {
			String value = json.isNull(key) ? "" : json.optString(key);
			// Null, empty and sign fields are dropped, so {b:2, a:1, c:"", sign:x} gives a=1&b=2.
			if ("sign".equals(key) || TextUtils.isEmpty(value)) {
				continue;
			}
			if (content.length() > 0) {
				content.append("&");
			}
			content.append(key).append("=").append(value);
		}
		return content.toString();
	}

	// 解析失败返回空对象
	public static JSONObject string2JSON(String str) {
		try {
			return new JSONObject(str);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public static void showDialog(Activity context, String title, String msg, int iconRes) {
		new AlertDialog.Builder(context).setIcon(iconRes).setTitle(title).setMessage(msg).setPositiveButton("确定", null).show();
	}
}

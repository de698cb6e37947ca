/*
 * Builds URL-encoded query strings from a Map or a Bundle in their iteration order, and an
 * unencoded, name-sorted string for signing. All three join pairs through append and turn null
 * values into empty strings.
 */
package cn.mividor.mobile.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 拼接请求参数与签名串
 */
public class UrlHelper {

	/**
	 * URL编码的 k=v&k=v
	 */
	public static String encodeQueryString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			append(sb, encode(param.getKey()), encode(param.getValue()));
		}
		return sb.toString();
	}

	public static String encodeQueryString(Bundle params) {
		StringBuilder sb = new StringBuilder();
		// Bundle keys come in no set order, and non-string values read as null, so they become
		// empty.
		for (String key : params.keySet()) {
			append(sb, encode(key), encode(params.getString(key)));
		}
		return sb.toString();
	}

	/**
	 * 待签名串：参数按名称排序，k=v&k=v，不编码
	 */
	public static String signString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Unlike the query builders, this sorts by copying into a TreeMap and keeps empty values,
		// so {b=2, a=} gives a=&b=2.
		for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
			append(sb, param.getKey(), param.getValue() == null ? "" : param.getValue());
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String key, String value) {
		if (sb.length() > 0) {
			sb.append("&");
		}
		sb.append(key).append("=").append(value);
	}

	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}

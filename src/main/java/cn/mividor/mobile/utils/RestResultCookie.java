/*
 * Immutable image reply: the bitmap is null when the data didn't decode, and the cookie is null
 * when no Set-Cookie header came.
 */
package cn.mividor.mobile.utils;

import android.graphics.Bitmap;

/**
 * 图片请求结果：图片与服务器下发的Cookie
 */
public class RestResultCookie {

	private Bitmap bit;
	private String urlCookie;

	public RestResultCookie(Bitmap bit, String urlCookie) {
		this.bit = bit;
		this.urlCookie = urlCookie;
	}

	public Bitmap getBit() {
		return bit;
	}

	public String getUrlCookie() {
		return urlCookie;
	}
}

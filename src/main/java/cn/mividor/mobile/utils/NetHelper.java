/*
 * Sends HTTP(S) requests through HttpURLConnection and returns the status and body, or fetches an
 * image together with its cookie. The three text entry points all run request() and differ only in
 * whether headers are passed. open() sets the method, 10-second connect and read timeouts, and no
 * caching. On a network error a text request gives status 0 with no content, and an image request
 * gives null.
 */
package cn.mividor.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP(S)请求：GET把参数拼在地址后，POST以表单提交
 */
public class NetHelper {

	private static final int TIMEOUT = 10000;

	public static RestResult gyyxApiRequest(String method, String url, String body) {
		return request(method, url, body, null);
	}

	public static RestResult gyyxHttpsApiRequest(String method, String url, String body) {
		return request(method, url, body, null);
	}

	public static RestResult gyyxHttpsApiRequest(String method, String url, String body, Map<String, String> headers) {
		return request(method, url, body, headers);
	}

	/**
	 * 取图片（验证码），连同服务器下发的Cookie；失败返回null
	 */
	public static RestResultCookie gyyxHttpsApiRequest(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open("GET", url);
			InputStream in = conn.getInputStream();
			// decodeStream returns null for data it can't decode, so a non-null result may still
			// carry no image.
			Bitmap bit = BitmapFactory.decodeStream(in);
			in.close();
			// getHeaderField returns only the last Set-Cookie value when the server sends several.
			return new RestResultCookie(bit, conn.getHeaderField("Set-Cookie"));
		} catch (IOException e) {
			Log.e("----->", "request failed: " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static RestResult request(String method, String url, String body, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			boolean isGet = "GET".equalsIgnoreCase(method);
			conn = open(method, isGet && body != null && body.length() > 0 ? url + "?" + body : url);
			// Headers must be set before the output stream or the response code opens the
			// connection.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (!isGet) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// For any method other than GET the body must be non-null.
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int statusCode = conn.getResponseCode();
			// 4xx/5xx的错误内容也要返回给调用者
			InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			// The error stream can be null, which leaves the content null even when the status is
			// real.
			return new RestResult(statusCode, in == null ? null : read(in));
		} catch (IOException e) {
			Log.e("----->", "request failed: " + url, e);
			return new RestResult(0, null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String method, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// Bytes are decoded only after the whole body is read, so a character split across
		// 4096-byte chunks still decodes correctly.
		return new String(out.toByteArray(), "UTF-8");
	}
}

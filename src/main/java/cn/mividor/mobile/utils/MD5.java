/*
 * Hashes the content followed by the key as bytes in the given charset and returns 32 lowercase
 * hex characters; checked exceptions are rethrown as RuntimeExceptions.
 */
package cn.mividor.mobile.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5签名与摘要（小写十六进制）
 */
public class MD5 {

	/**
	 * 签名：md5(content + key)，content与key按charset取字节
	 */
	public static String sign(String content, String key, String charset) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest((content + key).getBytes(charset)));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 摘要（如密码），UTF-8
	 */
	public static String getDigest(String content) {
		return sign(content, "", "UTF-8");
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops negative bytes from printing with a sign, and %02x pads to
			// two digits, so -1 gives ff and 10 gives 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}

package cn.mividor.mobile.pay.baidu;

import java.security.MessageDigest;

/**
 * 百付宝签名用的 MD5, 按 GBK 编码(input_charset=1), 小写十六进制
 */
public class BaiduMD5 {

	public static String toMD5(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("GBK"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}

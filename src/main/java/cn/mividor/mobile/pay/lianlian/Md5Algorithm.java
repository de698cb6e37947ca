package cn.mividor.mobile.pay.lianlian;

import java.security.MessageDigest;

/**
 * 连连支付 MD5 签名: md5(待签名串 + "&key=" + 商户密钥), 小写十六进制
 */
public class Md5Algorithm {
	private static Md5Algorithm instance;

	public static synchronized Md5Algorithm getInstance() {
		if (instance == null) {
			instance = new Md5Algorithm();
		}
		return instance;
	}

	public String sign(String content, String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((content + "&key=" + key).getBytes("UTF-8"));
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

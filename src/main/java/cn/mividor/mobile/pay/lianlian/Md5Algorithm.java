/*
 * Lazily creates one shared signer under the class lock; it keeps no state, and signing uses UTF-8
 * bytes, so a=1 with key k hashes a=1&key=k.
 */
package cn.mividor.mobile.pay.lianlian;

import cn.mividor.mobile.utils.MD5;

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
		return MD5.sign(content + "&key=", key, "UTF-8");
	}
}

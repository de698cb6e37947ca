/*
 * Each call builds a new Cipher, so calls share no state, and the same key string always yields
 * the same 16-byte key.
 */
package cn.mividor.mobile.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密（AES/ECB/PKCS5Padding），密钥为key的MD5摘要（16字节）
 */
public class Aes {

	public static byte[] encrypt(byte[] data, String key) throws Exception {
		// Padding rounds the output up to whole 16-byte blocks: 10 bytes become 16, and 16 bytes
		// become 32.
		return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
	}

	public static byte[] decrypt(byte[] data, String key) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
		return cipher;
	}
}

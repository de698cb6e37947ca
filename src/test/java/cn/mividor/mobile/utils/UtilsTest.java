/*
 * Checks the input rules, MD5 signing, AES with Base64 round trips and query building; it runs
 * under Robolectric because Bundle and android.util.Base64 need an Android runtime.
 */
package cn.mividor.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void verifiesPhoneAndPassword() {
		for (String phone : new String[] { "13800138000", "18912345678" }) {
			assertTrue(phone, Util.isVerify(Util.VerificationType.PHONE, phone));
		}
		// Rejects an empty string, ten and twelve digits, a leading 2 and a trailing letter.
		for (String phone : new String[] { "", "1380013800", "138001380001", "23800138000", "1380013800a" }) {
			assertFalse(phone, Util.isVerify(Util.VerificationType.PHONE, phone));
		}
		// a=b?c~ exercises = and ?, the characters right beside the excluded < and >.
		for (String pwd : new String[] { "abcd", "Abc123!@#$%^&*()", "a=b?c~" }) {
			assertTrue(pwd, Util.isVerify(Util.VerificationType.PASSWORD, pwd));
		}
		// Too short, seventeen characters, a space, < or >, and non-ASCII text all fail.
		for (String pwd : new String[] { "abc", "abcdefghijklmnopq", "ab cd", "ab<cd", "ab>cd", "密码密码" }) {
			assertFalse(pwd, Util.isVerify(Util.VerificationType.PASSWORD, pwd));
		}
	}

	/**
	 * sign only concatenates content and key, so a with bc hashes the same bytes as getDigest of
	 * abc.
	 */
	@Test
	public void md5SignsContentWithKey() {
		// md5("abc") = 900150983cd24fb0d6963f7d28e17f72
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.sign("a", "bc", "UTF-8"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getDigest("abc").toString());
	}

	@Test
	public void tokenRoundTripsThroughAesAndBase64() throws Exception {
		String token = "a1b2c3-访问令牌";
		String stored = Base64.encode(Aes.encrypt(token.getBytes("UTF-8"), "client-key"));
		assertFalse(stored.contains(token));
		// A different key string gives a different MD5-derived key and therefore different
		// ciphertext.
		assertNotEquals(stored, Base64.encode(Aes.encrypt(token.getBytes("UTF-8"), "other-key")));
		assertEquals(token, new String(Aes.decrypt(Base64.decode(stored), "client-key"), "UTF-8"));
	}

	@Test
	public void encodesQueryAndSignString() {
		// The LinkedHashMap fixes the order of the encoded output, while signString re-sorts the
		// same pairs by name.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("name", "a b&c=d");
		params.put("city", "北京");
		params.put("empty", "");
		assertEquals("name=a+b%26c%3Dd&city=%E5%8C%97%E4%BA%AC&empty=", UrlHelper.encodeQueryString(params));
		assertEquals("city=北京&empty=&name=a b&c=d", UrlHelper.signString(params));
		Bundle bundle = new Bundle();
		bundle.putString("q", "x/y+z");
		assertEquals("q=x%2Fy%2Bz", UrlHelper.encodeQueryString(bundle));
	}
}

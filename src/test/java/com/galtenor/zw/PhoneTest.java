/*
 * After the phone-number step, the logged-in account's type decides the path. A phone account
 * confirms by SMS code, a custom account fills in identity data along with the code, and a guest
 * is sent to registration. Codes come from StubServer.lastSmsCode for the number typed, and screen
 * handlers are called directly with a null view.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.view.GyAuthCommunityActivity;
import cn.mividor.mobile.view.GyAuthPhoneActivity;
import cn.mividor.mobile.view.GyAuthPhoneConfirmActivity;
import cn.mividor.mobile.view.GyAuthedPhoneActivity;
import cn.mividor.mobile.view.GyNonRegAuthPhoneActivity;
import cn.mividor.mobile.view.GyRegisterActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Phone binding from the float menu's second item: GyyxMobile.authPhone(orientation).
 */
public class PhoneTest extends Host {

	/** What the float menu item calls. */
	private void authPhone() {
		GyyxMobile m = GyyxMobile.getInstance(main, "", "", "", GyyxMobile.md5_extend_id);
		m.authPhone(m.orientation);
	}

	/** Step 1: the phone number, "next" sends the SMS code. */
	private void sendCode(String phone) {
		GyAuthPhoneActivity a = started(GyAuthPhoneActivity.class);
		type(a, "et_phone", phone);
		// Called directly with a null view; the screen that follows depends on the account type.
		a.onNextStep(null);
	}

	private static String text(Activity a, String name) {
		// Throws ClassCastException if the named view is not a TextView.
		return ((TextView) find(a, name)).getText().toString();
	}

	private static void awaitToast(final String text) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void phoneAccountBindsPhoneThenSeesItMasked() {
		StubServer.addAccount("13900000101", "pass1234", "phone", null);
		login("13900000101", "pass1234");
		authPhone();
		sendCode("13900000102");
		GyAuthPhoneConfirmActivity c = started(GyAuthPhoneConfirmActivity.class);
		// The confirm screen keeps the first three and last two digits: 13900000102 shows as
		// 139******02.
		assertEquals("139******02", text(c, "tv_phone"));
		type(c, "et_sms_code", StubServer.lastSmsCode("13900000102"));
		c.onAuthPhone(null);
		Dialog d = dialogWith("btn_kown");
		find(d, "btn_kown").performClick();
		// Tapping the dialog's button finishes the confirm screen.
		assertTrue(c.isFinishing());

		authPhone();
		GyAuthedPhoneActivity b = started(GyAuthedPhoneActivity.class);
		// On the next visit, account 13900000101 shows as 13****01 (first two, last two), and the
		// bound phone keeps its first three and last four digits.
		assertEquals("13****01", text(b, "tv_account"));
		assertEquals("139****0102", text(b, "tv_phone"));
	}

	@Test
	public void accountWithIdentityRefusesWrongCodeThenBinds() {
		StubServer.addAccount("zwphone2", "pass1234", "custom", null);
		login("zwphone2", "pass1234");
		authPhone();
		sendCode("13900000202");
		GyAuthCommunityActivity c = started(GyAuthCommunityActivity.class);
		String code = StubServer.lastSmsCode("13900000202");
		type(c, "et_auth_community_username", "张三");
		type(c, "et_auth_community_userid", "110101199001011234");
		type(c, "et_auth_community_email", "zs@example.com");
		// Any code but the real one: 654321 if the real code is 123456, otherwise 123456. The
		// screen must stay open after the refusal.
		type(c, "et_sms_code", code.equals("123456") ? "654321" : "123456");
		c.onConfirmation(null);
		awaitToast("短信验证码错误");
		assertFalse(c.isFinishing());

		type(c, "et_sms_code", code);
		c.onConfirmation(null);
		awaitToast("认证成功");
		assertTrue(c.isFinishing());
	}

	@Test
	public void guestIsSentToUpgrade() {
		StubServer.addAccount("G90301", "pass1234", "auto", null);
		login("G90301", "pass1234");
		authPhone();
		started(GyNonRegAuthPhoneActivity.class).onRegAccount(null);
		final Intent[] reg = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes each intent it returns, so repeated checks
				// consume started intents until the register screen's intent appears.
				reg[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return reg[0] != null && GyRegisterActivity.class.getName().equals(reg[0].getComponent().getClassName());
			}
		});
		// The registration intent must carry a GAuth with urlType 2.
		assertEquals(2, ((GAuth) reg[0].getParcelableExtra("gauth")).getUrlType());
	}
}

/*
 * Each test seeds accounts on StubServer, some with a bound phone number, walks the screens by
 * typing and clicking, and reads SMS codes back from the stub. Success is judged either by a toast
 * or by a LoginResult or LogoutResult message reaching Unity. A password change is proven by
 * clearing the Unity messages and logging in again with the new password. Asynchronous server
 * replies are handled by passing Host.await an anonymous Callable condition.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.view.GyAuthCommunityActivity;
import cn.mividor.mobile.view.GyModifyPwdActivity;
import cn.mividor.mobile.view.GyModifyPwdPhoneActivity;
import cn.mividor.mobile.view.GyRegisterActivity;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Find password (by bound phone, by account + find code) from the login dialog; change password from the float menu.
 */
public class PasswordTest extends Host {

	/**
	 * Compares only the latest toast, so an earlier toast with the same text no longer counts once
	 * a newer toast has appeared.
	 */
	private static void awaitToast(final String text) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Checks only that a message arrived; callers read its value with unity() afterwards.
	 */
	private static void awaitUnity(final String method) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return unity(method) != null;
			}
		});
	}

	/**
	 * Always returns a code unequal to the real one. For a real code of 123456 it returns 654321;
	 * for any other code, for example 482913, it returns 123456.
	 */
	private static String wrong(String code) {
		return code.equals("123456") ? "654321" : "123456";
	}

	/** Unity calls gyyx_login; the user taps the login dialog's find-password link. */
	private void openFindPwd() {
		main.gyyx_login();
		find(dialogWith("tv_login_find_code"), "tv_login_find_code").performClick();
	}

	/** What the float menu's third item calls; returns the screen it opens. */
	private GyModifyPwdActivity modifyPwd() {
		// The instance's own orientation field is handed back to modifyPwd, so the screen opens in
		// the game's orientation.
		GyyxMobile m = GyyxMobile.getInstance(main, "", "", "", GyyxMobile.md5_extend_id);
		m.modifyPwd(m.orientation);
		// In every test here the first screen is GyModifyPwdActivity, whether the account has a
		// phone, an identity, or is a guest.
		return started(GyModifyPwdActivity.class);
	}

	@Test
	public void findPasswordByPhoneRefusesMistakesThenNewPasswordLogsIn() {
		StubServer.addAccount("zwfind1", "oldpass1", "custom", "13900000301");
		StubServer.addAccount("zwfind2", "oldpass1", "custom", null);
		openFindPwd();
		Dialog d = dialogWith("tv_findword");
		// Three lookups in order: an unknown account, an account without a bound phone, then the
		// bound one. Only the last lookup opens the verification dialog.
		type(d, "gy_account", "zwfind0");
		find(d, "gy_find_pwd").performClick();
		awaitToast("账号不存在");
		type(d, "gy_account", "zwfind2");
		find(d, "gy_find_pwd").performClick();
		awaitToast("该账号没有绑定手机");
		type(d, "gy_account", "zwfind1");
		find(d, "gy_find_pwd").performClick();

		// resend once the countdown is over
		Dialog v = dialogWith("gy_btn_verify");
		// Advancing the main looper by 61 seconds of fake time lets the resend countdown finish
		// without real waiting; the SMS button must then be enabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(find(v, "gy_btn_sms").isEnabled());
		find(v, "gy_btn_sms").performClick();
		awaitToast("重发短信成功");
		// Read after the resend, so this is the newest code sent to that number.
		String code = StubServer.lastSmsCode("13900000301");
		type(v, "gy_sms", wrong(code));
		type(v, "gy_pwd", "newpass1");
		find(v, "gy_btn_verify").performClick();
		awaitToast("短信验证码错误");
		type(v, "gy_sms", code);
		find(v, "gy_btn_verify").performClick();
		awaitToast("找回密码成功，请登录");

		// A successful reset returns to the account login dialog, where the new password must
		// produce a LoginResult.
		Dialog l = dialogWith("btn_account_login");
		type(l, "gy_account", "zwfind1");
		type(l, "gy_pwd", "newpass1");
		find(l, "btn_account_login").performClick();
		awaitUnity("LoginResult");
	}

	@Test
	public void findCodeLoginSetsPhoneAndPasswordThenCompletesWithItsToken() {
		StubServer.addAccount("ZWFC00000000A401", "12345", "findcode", null);
		openFindPwd();
		// Inside the find-password dialog, this link switches to the find-code form.
		find(dialogWith("tv_findword"), "tv_findword").performClick();
		Dialog d = dialogWith("rl_findcode_post");
		type(d, "gy_account", "ZWFC00000000A401");
		// The find code goes into the password field. A wrong code gives the error toast and
		// leaves the form open for another try.
		type(d, "gy_pwd", "54321");
		find(d, "gy_find_pwd").performClick();
		awaitToast("账号或找回码错误");
		type(d, "gy_pwd", "12345");
		find(d, "gy_find_pwd").performClick();

		GyRegisterActivity r = started(GyRegisterActivity.class);
		// Kept so the final check proves that LoginResult carries this same token, not a newly
		// issued one.
		String token = ((GAuth) r.getIntent().getParcelableExtra("gauth")).getToken();
		type(r, "et_phone", "13900000401");
		find(r, "btn_send_sms").performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.lastSmsCode("13900000401") != null;
			}
		});
		type(r, "et_sms_code", StubServer.lastSmsCode("13900000401"));
		type(r, "gy_pwd", "newpass4");
		// Called directly with a null view, in place of tapping the button.
		r.nextStep(null);
		awaitUnity("LoginResult");
		assertEquals(token, unity("LoginResult"));
	}

	@Test
	public void changePasswordByBoundPhoneLogsOut() {
		StubServer.addAccount("zwchg1", "oldpass1", "custom", "13900000501");
		login("zwchg1", "oldpass1");
		final GyModifyPwdActivity a = modifyPwd();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The bound phone is masked to its first three and last four digits (13900000501
				// shows as 139****0501). The wait covers the server lookup.
				return "139****0501".equals(((TextView) find(a, "tv_phone")).getText().toString());
			}
		});
		find(a, "btn_kown").performClick();
		GyModifyPwdPhoneActivity p = started(GyModifyPwdPhoneActivity.class);
		type(p, "gy_sms", StubServer.lastSmsCode("13900000501"));
		type(p, "gy_pwd", "newpass5");
		p.onAccountRegister(null);
		// A password change ends in LogoutResult; the messages are cleared so the following
		// login's result is the only one present.
		awaitUnity("LogoutResult");

		UnityPlayer.MESSAGES.clear();
		assertNotNull(login("zwchg1", "newpass5"));
	}

	@Test
	public void changePasswordWithoutPhoneGoesThroughIdentity() {
		String id = StubServer.addAccount("zwchg2", "oldpass1", "custom", null);
		StubServer.setIdentity(id, "李四", "110101199001015678");
		login("zwchg2", "oldpass1");
		modifyPwd();
		GyAuthCommunityActivity c = started(GyAuthCommunityActivity.class);
		// The identity screen must receive a GAuth whose urlType is 6.
		assertEquals(6, ((GAuth) c.getIntent().getParcelableExtra("gauth")).getUrlType());
		type(c, "et_auth_community_username", "李四");
		// This id number differs from the stored one only in its last digit and must still be
		// refused.
		type(c, "et_auth_community_userid", "110101199001015679");
		type(c, "et_auth_community_email", "ls@example.com");
		type(c, "et_auth_community_pass", "newpass6");
		c.onConfirmation(null);
		awaitToast("身份信息不正确");

		type(c, "et_auth_community_userid", "110101199001015678");
		c.onConfirmation(null);
		awaitUnity("LogoutResult");

		UnityPlayer.MESSAGES.clear();
		assertNotNull(login("zwchg2", "newpass6"));
		ShadowToast.reset();
		// The expected toast ends in a space. It must match exactly, because awaitToast uses
		// equals.
		main.gyyx_addiction();
		awaitToast("已成年 ");
	}

	@Test
	public void changePasswordOffersGuestRegistration() {
		StubServer.addAccount("G90601", "pass1234", "auto", null);
		login("G90601", "pass1234");
		final GyModifyPwdActivity a = modifyPwd();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// A guest account shows the no-registration row, and the same button then leads to
				// registration instead of the phone step.
				return find(a, "rl_no_reg").isShown();
			}
		});
		find(a, "btn_kown").performClick();
		started(GyRegisterActivity.class);
	}
}

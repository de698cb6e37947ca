/*
 * Drives registration through the app's real screens against the stub server. Phone registration
 * is opened from the login dialog and checked for an empty code, an already registered number, a
 * rejected password and a wrong code before it succeeds. Account registration is reached by
 * skipping the phone step, and guest upgrade through positive(). The helpers share one activity:
 * sendCode has to run before next so the typed code exists, and each success ends in saveAndEnter.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.view.GyAccountRegSuccessActivity;
import cn.mividor.mobile.view.GyAccountRegisterActivity;
import cn.mividor.mobile.view.GyRegisterActivity;
import cn.mividor.mobile.view.widget.VerificationCodeWeight;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/**
 * Registration from the login dialog (phone, then account) and the guest upgrade ("positive").
 */
public class RegisterTest extends Host {

	/** The login dialog's register button opens phone registration. */
	private GyRegisterActivity openRegister() {
		// The login dialog has to be showing before its register button can be found.
		main.gyyx_login();
		Dialog d = dialogWith("btn_account_register");
		find(d, "btn_account_register").performClick();
		return started(GyRegisterActivity.class);
	}

	/** What the float menu's first item calls. */
	private void positive() {
		// positive uses the instance's orientation and the static postivelistener, which StartTest
		// shows is set once MainActivity launches.
		GyyxMobile m = GyyxMobile.getInstance(main, "", "", "", GyyxMobile.md5_extend_id);
		m.positive(m.orientation, GyyxMobile.postivelistener);
	}

	/** The phone gets its SMS code from the stand-in server. */
	private static String sendCode(GyRegisterActivity a, String phone) {
		type(a, "et_phone", phone);
		find(a, "btn_send_sms").performClick();
		// The code is sent asynchronously, so the server's record is read only once it appears.
		await(() -> StubServer.lastSmsCode(phone) != null);
		return StubServer.lastSmsCode(phone);
	}

	private static void next(GyRegisterActivity a, String code, String pwd) {
		// Both fields are filled before the click, so the screen checks the values given here.
		type(a, "et_sms_code", code);
		type(a, "gy_pwd", pwd);
		find(a, "btn_next_step").performClick();
	}

	private static void awaitToast(String text) {
		await(() -> ShadowToast.showedToast(text));
	}

	/** The success screen shows the new account; "save and enter the game" completes the login with its token. */
	private static String saveAndEnter() {
		// The registration step before this call must already have started the success screen.
		GyAccountRegSuccessActivity s = started(GyAccountRegSuccessActivity.class);
		String shown = ((TextView) find(s, "tv_screen_shot_account_reg_success")).getText().toString();
		// Calls the screen's click handler directly instead of tapping a view.
		s.click(null);
		// The toast is checked at once, while the login result reaches Unity later and is awaited.
		assertTrue(ShadowToast.showedToast("保存成功"));
		await(() -> unity("LoginResult") != null);
		return shown;
	}

	@Test
	public void phoneRegistrationChecksMistakesThenLogsIn() {
		// The number is registered beforehand, so the first complete attempt gets the
		// already-registered toast.
		StubServer.addAccount("13900000801", "pass1234", "phone", "13900000801");
		GyRegisterActivity a = openRegister();
		// The password is valid, so only the empty code can cause the refusal.
		next(a, "", "pass1234");
		assertTrue(ShadowToast.showedToast("请输入短信验证码"));
		// sendCode runs as an argument, so the code exists before next types it.
		next(a, sendCode(a, "13900000801"), "pass1234");
		awaitToast("该手机号已注册");

		// the user waits out the resend countdown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// A fresh number is needed because 13900000801 is taken; this one code serves the next
		// three attempts.
		String code = sendCode(a, "13900000802");
		// A password the screen rejects sets an error on the field instead of showing a toast.
		next(a, code, "a<b");
		assertNotNull(((EditText) find(a, "gy_pwd")).getError());
		// Picks a code that is sure to differ from the sent one: 111111 becomes 222222, anything
		// else becomes 111111.
		next(a, code.equals("111111") ? "222222" : "111111", "pass1234");
		awaitToast("短信验证码错误");

		// With the right code and a valid password the success screen shows the phone number as
		// the account.
		next(a, code, "pass1234");
		assertEquals("13900000802", saveAndEnter());
	}

	@Test
	public void phoneGivenByHostWithFieldHiddenGetsTheCode() {
		// Works on the verification widget itself, as a host app that supplies the number would.
		VerificationCodeWeight w = find(openRegister(), "et_registration_phone");
		w.setPhoneVisibility(false);
		w.setPhone("13900000804");
		w.findViewById(id("btn_send_sms")).performClick();
		// Passes only if the server recorded a code for the number the host set.
		await(() -> StubServer.lastSmsCode("13900000804") != null);
	}

	@Test
	public void accountRegistrationListsFreeNamesThenLogsIn() {
		// Taking zwtaken8 makes the server suggest free names, here zwtaken81 to zwtaken83.
		StubServer.addAccount("zwtaken8", "pass1234", "custom", null);
		GyRegisterActivity r = openRegister();
		// Skipping the phone step leads to account registration.
		find(r, "btn_skip").performClick();
		GyAccountRegisterActivity a = started(GyAccountRegisterActivity.class);
		type(a, "et_account_register_username", "zwtaken8");
		type(a, "et_account_register_password", "pass1234");
		find(a, "btn_account_register_register").performClick();
		// Only the end of the text is checked, because the suggestion list follows other error
		// text.
		await(() -> ((TextView) find(a, "tv_register_err_info")).getText().toString()
				.endsWith("您可以从以下账号中选择：zwtaken81,zwtaken82,zwtaken83"));

		// The first suggestion is free; the password typed earlier stays in its field.
		type(a, "et_account_register_username", "zwtaken81");
		find(a, "btn_account_register_register").performClick();
		assertEquals("zwtaken81", saveAndEnter());
	}

	@Test
	public void guestUpgradesByPhone() {
		// An "auto" account is the guest whose upgrade is tested.
		StubServer.addAccount("G90801", "pass1234", "auto", null);
		login("G90801", "pass1234");
		positive();
		GyRegisterActivity a = started(GyRegisterActivity.class);
		next(a, sendCode(a, "13900000803"), "pass1234");
		// The positive listener reports success in a toast, and the registration screen closes.
		awaitToast("转正回调:用户转正成功");
		assertTrue(a.isFinishing());
	}

	@Test
	public void fullAccountIsRefused() {
		// A "custom" account is already a full account, so positive reports a cancel and shows a
		// refusal toast.
		StubServer.addAccount("zwfull8", "pass1234", "custom", null);
		login("zwfull8", "pass1234");
		positive();
		awaitToast("转正回调:用户取消转正");
		assertTrue(ShadowToast.showedToast("您的账号已是正式账号，无需转正"));
	}
}

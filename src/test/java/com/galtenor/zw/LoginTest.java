/*
 * Robolectric tests for the login flows a Unity game reaches through MainActivity: account login
 * from the dialog, relogin with a captcha after a token error, quick login on an unseen device,
 * and cancelling. Each test seeds accounts on StubServer, clicks through the screens with the Host
 * helpers, and reads results from the messages sent to UnityPlayer. A LoginResult token is checked
 * by asking the stub's user endpoint which account owns it, so the test follows the same token the
 * game would pass on. Where a test expects a second result, it clears UnityPlayer.MESSAGES first
 * so the earlier message is not read again.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mividor.mobile.view.GyFastLoginPostiveRefActivity;
import cn.mividor.mobile.view.GyScreenShotActivity;
import cn.mividor.mobile.view.GyTokenErrorActivity;

import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class LoginTest extends Host {
	/** The account the platform knows the token by, as the game's server would ask it. */
	private static String account(String token) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole body as
		// one token, and the JSON's account field is returned; an error status makes
		// getInputStream throw, which fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.mobile.example/oauth2/user/basic").openConnection();
		c.setRequestProperty("Authorization", "Bearer " + token);
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("account");
	}

	/**
	 * Waits until Unity has received a message for this method, then reads it again and returns
	 * its value; for LoginResult that value is the token.
	 */
	private static String awaitUnity(final String method) {
		await(() -> unity(method) != null);
		return unity(method);
	}

	/** This test's phone: a device the platform has not seen. */
	private static void newDevice() {
		// The nanosecond clock makes each call's device id unlikely to repeat, so the platform
		// treats the phone as one it has not seen.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("86" + System.nanoTime());
	}

	private static void quickLogin(MainActivity main) {
		// Opens the login dialog as Unity would, then taps quick login; what opens next depends on
		// the device id, which is why callers set it first.
		main.gyyx_login();
		find(dialogWith("btn_quick_login"), "btn_quick_login").performClick();
	}

	private static Bitmap bitmap(ImageView image) {
		// Null when the view has no drawable; any drawable that is not a BitmapDrawable throws
		// ClassCastException. Callers compare the result by reference to spot a new captcha.
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void accountLoginSendsTokenToUnity() throws Exception {
		StubServer.addAccount("zwplayer1", "pass1234", "custom", null);
		// login returns the token, which is resolved back to the account name.
		assertEquals("zwplayer1", account(login("zwplayer1", "pass1234")));
	}

	@Test
	public void emptyFieldsOrWrongPasswordsAreRefusedAndRightOneStillLogsIn() throws Exception {
		StubServer.addAccount("zwplayer2", "pass1234", "custom", null);
		main.gyyx_login();
		Dialog d = dialogWith("btn_account_login");
		find(d, "btn_account_login").performClick();
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
		type(d, "gy_account", "zwplayer2");
		for (int i = 0; i < 3; i++) {
			// Cleared each round, so showedToast can only match the toast from this attempt.
			ShadowToast.reset();
			type(d, "gy_pwd", "wrong999");
			find(d, "btn_account_login").performClick();
			await(() -> ShadowToast.showedToast("用户名或密码错误"));
		}
		// Three failures leave the dialog open, and nothing has reached Unity.
		assertTrue(d.isShowing());
		assertNull(unity("LoginResult"));
		// this dialog has no captcha: after three failures the right password still logs in
		type(d, "gy_pwd", "pass1234");
		find(d, "btn_account_login").performClick();
		assertEquals("zwplayer2", account(awaitUnity("LoginResult")));
	}

	@Test
	public void reloginAfterThreeFailuresShowsCaptchaAndSucceedsWithIt() throws Exception {
		StubServer.addAccount("zwplayer3", "pass1234", "custom", null);
		login("zwplayer3", "pass1234");
		UnityPlayer.MESSAGES.clear();
		// The token-error screen's relogin handler is called directly with a null view; it brings
		// up the login dialog that carries a captcha image.
		Robolectric.buildActivity(GyTokenErrorActivity.class).setup().get().onReLogin(null);
		final Dialog d = dialogWith("gy_nor_Login");
		final ImageView image = find(d, "gy_image_verify");
		type(d, "gy_account", "zwplayer3");
		for (int i = 0; i < 3; i++) {
			// Captured before each attempt, so the wait below ends only once the ImageView holds a
			// different Bitmap object.
			final Bitmap shown = bitmap(image);
			type(d, "gy_pwd", "wrong999");
			find(d, "gy_nor_Login").performClick();
			// a failure brings a new captcha
			await(() -> bitmap(image) != shown);
		}
		// leaving the account field asks whether it needs a captcha
		find(d, "gy_pwd").requestFocus();
		// The answer typed is whatever captcha StubServer issued last.
		await(() -> find(d, "layout_account_verify").getVisibility() == View.VISIBLE);
		type(d, "gy_verify", StubServer.lastCaptcha());
		type(d, "gy_pwd", "pass1234");
		find(d, "gy_nor_Login").performClick();
		assertEquals("zwplayer3", account(awaitUnity("LoginResult")));
	}

	@Test
	public void quickLoginOfNewDeviceCreatesAccountAndOffersUpgradeNextTime() throws Exception {
		newDevice();
		quickLogin(main);
		// Quick login of an unseen device opens this screen with the generated account name and a
		// find code of exactly five digits.
		GyScreenShotActivity s = started(GyScreenShotActivity.class);
		String name = ((TextView) find(s, "tv_screen_shot_account")).getText().toString();
		assertTrue(((TextView) find(s, "et_screen_shot_findcode")).getText().toString().matches("\\d{5}"));
		// no network: the spinner stops and the user is told to try again
		offline(true);
		find(s, "btn_ok").performClick();
		await(() -> ShadowToast.showedToast("注册过程发生异常，请重试"));
		// The spinner must be INVISIBLE, not GONE; a GONE check would fail.
		assertEquals(View.INVISIBLE, find(s, "pb_screen_shot").getVisibility());
		offline(false);
		find(s, "btn_ok").performClick();
		// Once back online, a second OK registers the guest, and the token must resolve to the
		// name shown on screen. The save toast is checked without waiting.
		assertEquals(name, account(awaitUnity("LoginResult")));
		assertTrue(ShadowToast.showedToast("保存成功"));
		// the device's guest account again: the upgrade prompt, whose skip completes
		UnityPlayer.MESSAGES.clear();
		quickLogin(main);
		// The same device id again leads to the upgrade prompt rather than the screenshot screen.
		find(started(GyFastLoginPostiveRefActivity.class), "btn_fastlogin_postive_skip").performClick();
		assertEquals(name, account(awaitUnity("LoginResult")));
	}

	@Test
	public void cancelledDialogOrBackOnOneTapScreenSendsCancelResult() {
		main.gyyx_login();
		// Cancelling the dialog sends CancelResult. The messages are cleared afterwards so the
		// second wait sees only the new one.
		dialogWith("btn_account_login").cancel();
		awaitUnity("CancelResult");
		UnityPlayer.MESSAGES.clear();
		newDevice();
		quickLogin(main);
		GyScreenShotActivity s = started(GyScreenShotActivity.class);
		// Back is delivered straight to onKeyDown; the screen must both report CancelResult and
		// finish itself.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitUnity("CancelResult");
		assertTrue(s.isFinishing());
	}
}

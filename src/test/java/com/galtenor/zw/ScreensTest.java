/*
 * Opens every screen the app can show, with the extras its starters pass, and checks that each one
 * resolves all resources it looks up by name. The Lookups shadow adds each failed lookup in the
 * app's package to the static MISSING list; clear() empties it before each test, and every check
 * expects it to print as "[]". activitiesOpen builds each activity from a table of class and
 * intent pairs. dialogsAndFloatViewsOpen opens dialogs one after another, and each is checked
 * against the one before it, then the float windows.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManagerGlobal;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.module.GAuth;
import cn.mividor.mobile.module.GCustomer;
import cn.mividor.mobile.module.GPassWord;
import cn.mividor.mobile.module.GRecharge;
import cn.mividor.mobile.view.*;
import cn.mividor.mobile.view.floating.GyyxFloatUserAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.server.StubServer;

/**
 * Each screen, dialog and float view opens with the extras its starter passes, and every resource the code looks up
 * by name (RHelper) exists.
 */
@Config(shadows = ScreensTest.Lookups.class)
public class ScreensTest extends Host {
	/**
	 * The client key handed to every GAuth, the pay intent, GCustomer and GPassWord.
	 */
	static final String KEY = "zwkey1234567890a";
	/**
	 * Synchronized so adds from any thread and the toString checks do not race.
	 */
	static final List<String> MISSING = Collections.synchronizedList(new ArrayList<String>());

	/** records each lookup by name in the app's package that finds nothing */
	@Implements(Resources.class)
	public static class Lookups extends ShadowResources {
		/**
		 * The Resources instance this shadow stands behind.
		 */
		@RealObject
		Resources real;

		@Implementation
		protected int getIdentifier(String name, String type, String pkg) {
			// The Direct reflector calls the real getIdentifier, bypassing this shadow; calling
			// real.getIdentifier here would reenter this method.
			int id = reflector(ResourcesReflector.class, real).getIdentifier(name, type, pkg);
			// 0 means not found; only the app's own package counts, so failed lookups in other
			// packages do not fail the tests.
			if (id == 0 && "com.galtenor.zw".equals(pkg)) {
				MISSING.add(type + "/" + name);
			}
			// The id is returned unchanged, so the app behaves as it would without the shadow.
			return id;
		}
	}

	/**
	 * Gives the shadow access to the unshadowed getIdentifier.
	 */
	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		int getIdentifier(String name, String type, String pkg);
	}

	/**
	 * The screens only need a callback target; no test reads what it receives.
	 */
	private final GyyxListener listener = new GyyxListener() {
		public void onException(Exception e) {
		}

		public void onError(GyyxError err) {
		}

		public void onComplete(Bundle bundle) {
		}

		public void onCancel() {
		}
	};

	@Before
	public void clear() {
		// MISSING is static, so one test's misses must not carry into the next.
		MISSING.clear();
	}

	/**
	 * Screens differ only in urlType and token; screens shown before login get a null token.
	 */
	private GAuth gauth(int urlType, String token) {
		GAuth g = new GAuth(main);
		g.setClientId("zw1001");
		g.setClientKey(KEY);
		g.setExtendId("zw01");
		g.setUrlType(urlType);
		g.setToken(token);
		return g;
	}

	/**
	 * Takes alternating keys and values: extras("count", 1) puts an Integer under "count". An odd
	 * number of arguments throws at kv[n + 1], and a value of none of these types fails the
	 * Serializable cast.
	 */
	private static Intent extras(Object... kv) {
		Intent i = new Intent();
		for (int n = 0; n < kv.length; n += 2) {
			String k = (String) kv[n];
			Object v = kv[n + 1];
			// String comes first because it is also Serializable and has to be stored as a string
			// extra.
			if (v instanceof String) {
				i.putExtra(k, (String) v);
			} else if (v instanceof Integer) {
				i.putExtra(k, (Integer) v);
			} else if (v instanceof Double) {
				i.putExtra(k, (Double) v);
			} else if (v instanceof Boolean) {
				i.putExtra(k, (Boolean) v);
			} else if (v instanceof Parcelable) {
				i.putExtra(k, (Parcelable) v);
			} else {
				i.putExtra(k, (Serializable) v);
			}
		}
		return i;
	}

	@Test
	public void activitiesOpen() {
		StubServer.addAccount("zwscreens1", "pass1234", "custom", null);
		// The token returned by login is passed to the screens that need a logged-in user.
		String t = login("zwscreens1", "pass1234");
		// The extras shared by the charge screens; each row copies it with new Intent(pay) so its
		// own additions stay on its copy.
		Intent pay = extras("client_id", "zw1001", "extend_id", "zw01", "client_key", KEY, "access_token", t,
				"account", "zw****s1", "item", "60元宝", "count", 1, "price", 6.0, "order_no", "S0001",
				"notify_url", "http://api.mobile.example/api/DemoGwsGameServerS", "server_flag", "0",
				"userId", "10001", "privatedata", "it is a test", "orientation", 0);
		// Each row holds an activity class and the intent its starter would send.
		Object[][] screens = {
				{ GyAccountRegSuccessActivity.class, extras("gauth", gauth(1, t), "token", t, "userName", "zwscreens1") },
				{ GyAccountRegisterActivity.class, extras("gauth", gauth(1, null), "orientation", 0) },
				{ GyAuthCommunityActivity.class, extras("gauth", gauth(6, t), "AccountMask", "zw****s1", "orientation", 0) },
				{ GyAuthCommunityActivity.class, extras("gauth", gauth(7, t), "AccountMask", "zw****s1", "phone",
						"13800001111", "orientation", 0) },
				{ GyAuthPhoneActivity.class, extras("client_id", "zw1001", "client_key", KEY, "orientation", 0, "RegEntry",
						"phone", "token", t, "AccountMask", "zw****s1") },
				{ GyAuthPhoneConfirmActivity.class, extras("AccountMask", "zw****s1", "phone", "13800001111", "client_id",
						"zw1001", "client_key", KEY, "orientation", 0, "countdown", 60) },
				{ GyAuthedPhoneActivity.class, extras("client_id", "zw1001", "client_key", KEY, "orientation", 0,
						"Account", "zw****s1", "PhoneNumberMask", "138****1111") },
				{ GyCopyrightActivity.class, extras() },
				{ GyCustomerServiceActivity.class, extras("customer", new GCustomer("zw1001", KEY, "zw01"), "isFloat", true) },
				{ GyFastLoginPostiveRefActivity.class, extras("showGiftInfo", false, "token", t, "gAuth", gauth(2, null)) },
				{ GyGybChargeActivity.class, new Intent(pay).putExtra("activity_type", "GyGybCharge") },
				{ GyGcardChargeActivity.class, new Intent(pay).putExtra("activity_type", "GyGybCharge") },
				{ GyPcardChargeActivity.class, new Intent(pay).putExtra("activity_type", "GyGybCharge") },
				{ GyModifyPwdActivity.class, extras("gauth", gauth(0, t)) },
				{ GyModifyPwdPhoneActivity.class, extras("gauth", gauth(0, t), "phone", "138****1111", "account",
						"zw****s1", "time", 60) },
				{ GyNonRegAuthPhoneActivity.class, extras("client_key", KEY, "orientation", 0) },
				{ GyPayCftActivity.class, extras("tokenId", "T0001", "gameOrder", "S0001", "privatedata", "it is a test") },
				{ GyPostivePromptActivity.class, new Intent(pay).putExtra("gauth", gauth(4, t)).putExtra("account", "游客") },
				{ GyRechargeActivity.class, pay },
				{ GyRegisterActivity.class, extras("gauth", gauth(1, null)) },
				{ GyScreenShotActivity.class, extras("gauth", gauth(1, null)) },
				{ GyTokenErrorActivity.class, extras() } };
		for (Object[] s : screens) {
			// setClass changes the row's intent and returns it, targeting main's package.
			Intent intent = ((Intent) s[1]).setClass(main, (Class<?>) s[0]);
			// setup runs the activity through create, start and resume, so lookups made during
			// that time are recorded.
			Activity a = Robolectric.buildActivity(((Class<?>) s[0]).asSubclass(Activity.class), intent).setup().get();
			// Every screen is expected to have a tv_title view.
			assertNotNull(s[0] + " shows its title", find(a, "tv_title"));
			// Comparing the printed list puts the missing names into the failure message; MISSING
			// is not cleared between rows, so the first screen with a miss fails the test.
			assertEquals(s[0] + " finds all its resources", "[]", MISSING.toString());
		}
	}

	/** the dialog just shown, once it differs from the one before and holds the view of that name */
	private static Dialog shown(Dialog before, String viewName) {
		// The dialog created most recently.
		Dialog d = ShadowDialog.getLatestDialog();
		// Rejecting the previous dialog ensures the call before this one opened a new dialog
		// instead of leaving the old one on top.
		assertTrue(viewName, d != before && d.isShowing() && d.findViewById(id(viewName)) != null);
		assertEquals(viewName + ": all resources found", "[]", MISSING.toString());
		return d;
	}

	/** a window of the app (float view, overlay) shows the view of that name */
	private static void window(final String viewName) {
		// Windows such as the float menu may be added after the call returns, so every window view
		// is searched until one holds the view.
		await(() -> {
			for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
				if (v.findViewById(id(viewName)) != null) {
					return true;
				}
			}
			return false;
		});
		assertEquals(viewName + ": all resources found", "[]", MISSING.toString());
	}

	@Test
	public void dialogsAndFloatViewsOpen() throws Exception {
		// GPassWord gets a handler on the main looper.
		Handler handler = new Handler(Looper.getMainLooper());
		StubServer.addAccount("zwscreens2", "pass1234", "custom", null);
		login("zwscreens2", "pass1234");
		main.gyyx_login();
		// The login dialog becomes the first "before" for the chain below.
		Dialog d = dialogWith("btn_account_login");
		// Opening the login dialog must itself resolve every resource.
		assertEquals("[]", MISSING.toString());
		// d is reassigned after each step, so each call has to open a dialog different from the
		// one before it.
		GyyxMobile.getInstance(main, "", "", "", GyyxMobile.md5_extend_id).normalLogin(0);
		d = shown(d, "gy_nor_Login");
		GPassWord pw = new GPassWord("zw1001", KEY, "zw01");
		pw.findPwd(main, 0, listener, handler);
		d = shown(d, "gy_find_pwd");
		pw.verifyIdentity(main, 0, listener, handler);
		d = shown(d, "gy_btn_verify");
		pw.findPwdOther(main, 0, listener, handler);
		d = shown(d, "tv_back_title");
		pw.findPwd2(main, 0, listener, handler);
		d = shown(d, "rl_findcode_post");
		new GRecharge("zw1001", KEY, "zw01").showRegTipsDialog(main, 0, listener);
		d = shown(d, "btn_bind");
		// the bind dialog: a guest whose first login is more than 4 hours ago
		main.getSharedPreferences("TokenPref", Context.MODE_PRIVATE).edit().putLong("time", 1L).commit();
		Message msg = new Message();
		// The message mimics a login result whose type is "auto", that is, a guest.
		msg.obj = new JSONObject().put("code", "10001").put("type", "auto").put("account", "zw****s2");
		GyyxMobile.getgLogin().handleUserComplete(main, msg, listener, 0);
		// btn_skip identifies the bind dialog; no further dialog follows, so the result is not
		// kept.
		shown(d, "btn_skip");
		// After the login above, the user centre shows the float menu.
		main.user_center();
		window("iv_float_menu_logo");
		// A small ARGB bitmap is enough for the account window to build its view.
		GyyxFloatUserAccount.showUserAccount(main, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), "欢迎回来,");
		window("iv_user_account_float");
	}
}

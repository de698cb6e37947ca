/*
 * Exercises the logged-in session: logout from MainActivity and from the float menu, the float
 * menu's visibility across pause and resume, its drag position saved in TokenPref, and customer
 * service opened from the login dialog and from the float menu. Results are read from the Unity
 * messages in UnityPlayer.MESSAGES, from toasts and from the stub server's logs. finish() takes
 * main through pause, stop and destroy after every test, in that order.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.view.GyCustomerServiceActivity;

import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.server.StubServer;

/**
 * Logout, the float menu (user centre), customer service and the lifecycle calls.
 */
public class SessionTest extends Host {
	// 按 Android 的方式调用游戏 activity 的生命周期
	private final Instrumentation in = new Instrumentation();

	/** Android ends the game's activity before the next test launches a fresh one. */
	@After
	public void finish() {
		in.callActivityOnPause(main);
		in.callActivityOnStop(main);
		in.callActivityOnDestroy(main);
	}

	/** The float menu's window, or null while it isn't shown. */
	private View floatView() {
		// Looks only at main's window manager and returns the first window that contains the logo.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
			if (v.findViewById(id("iv_float_menu_logo")) != null) {
				return v;
			}
		}
		return null;
	}

	/** The finger on the float logo at (x, y). */
	private void touch(int action, float x, float y) {
		// Down time and event time are equal, with no modifier keys; the float view must be shown,
		// or floatView() returns null and this throws.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		floatView().findViewById(id("iv_float_menu_logo")).dispatchTouchEvent(e);
	}

	private static int count(String method) {
		int n = 0;
		// Locks the list so messages added on other threads cannot change it during the loop.
		synchronized (UnityPlayer.MESSAGES) {
			for (String[] m : UnityPlayer.MESSAGES) {
				// m[0] is the target object and m[1] the method; only GameWorld messages count.
				if ("GameWorld".equals(m[0]) && method.equals(m[1])) {
					n++;
				}
			}
		}
		return n;
	}

	private static void awaitToast(final String text) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Looks only at the latest toast, so an earlier toast with this text does not
				// count.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static boolean asked(String phone) {
		for (Map<String, String> log : StubServer.logs()) {
			// Only feedback entries count, and only for this phone.
			if ("feedback".equals(log.get("kind")) && phone.equals(log.get("phone"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void logoutAfterLoginSendsLogoutResultOnce() {
		StubServer.addAccount("zwsession1", "pass1234", "custom", null);
		login("zwsession1", "pass1234");
		main.gyyx_logout();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return unity("LogoutResult") != null;
			}
		});
		// Exactly one LogoutResult, so a repeated callback fails the test.
		assertEquals(1, count("LogoutResult"));
		// The default "" lets both a removed token and an emptied token pass.
		assertEquals("", main.getSharedPreferences("TokenPref", Context.MODE_PRIVATE).getString("token", ""));
		// 已注销：用户中心不再显示悬浮窗
		main.user_center();
		assertNull(floatView());
	}

	@Test
	public void floatMenuShowsAfterLoginAndResumeHidesOnPauseAndLogsOut() throws Exception {
		StubServer.addAccount("zwsession2", "pass1234", "custom", null);
		assertNull(floatView());
		login("zwsession2", "pass1234");
		in.callActivityOnPause(main);
		// The float menu appears on the first resume after login.
		in.callActivityOnResume(main);
		assertNotNull(floatView());
		in.callActivityOnPause(main);
		assertNull(floatView());
		in.callActivityOnResume(main);

		// 拖动：位置存入 TokenPref
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 10, 210);
		Thread.sleep(200);
		touch(MotionEvent.ACTION_UP, 10, 210);
		// The default 0 makes the assertion fail unless the drag saved a position.
		assertEquals(350, main.getSharedPreferences("TokenPref", Context.MODE_PRIVATE).getInt("float_menu_y", 0));

		// 点击打开菜单，注销项
		touch(MotionEvent.ACTION_DOWN, 10, 350);
		touch(MotionEvent.ACTION_UP, 10, 350);
		// The fifth menu item is logout.
		View logout = floatView().findViewById(id("iv_float_menu_fifth"));
		assertTrue(logout.isShown());
		logout.performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return unity("LogoutResult") != null;
			}
		});
		assertEquals(1, count("LogoutResult"));
		// After logout the float window is gone.
		assertNull(floatView());
	}

	@Test
	public void customerServiceFromLoginDialogSendsQuestionAndReturns() {
		main.gyyx_login();
		// The contact link in the login dialog opens customer service.
		find(dialogWith("tv_login_contact"), "tv_login_contact").performClick();
		final GyCustomerServiceActivity a = started(GyCustomerServiceActivity.class);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until tv_gmdi shows text before the form is filled.
				return ((TextView) find(a, "tv_gmdi")).getText().length() > 0;
			}
		});
		type(a, "et_phone", "13900001201");
		type(a, "et_qq", "12345");
		type(a, "et_qution", "充值未到账");
		// Calls the submit handler directly, with no view.
		a.onSure(null);
		awaitToast("提交成功，我们会尽快回复您");
		// The stub server logged the question under this phone.
		assertTrue(asked("13900001201"));
		assertTrue(a.isFinishing());
		// 从登录窗口进入的客服，返回登录窗口
		dialogWith("btn_account_login");
	}

	@Test
	public void userCentreCustomerServiceRefusesEmptyQuestion() {
		StubServer.addAccount("zwsession4", "pass1234", "custom", null);
		login("zwsession4", "pass1234");
		main.user_center();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return floatView() != null;
			}
		});
		// Down and up at the same point tap the logo, which opens the menu.
		touch(MotionEvent.ACTION_DOWN, 10, 150);
		touch(MotionEvent.ACTION_UP, 10, 150);
		floatView().findViewById(id("iv_float_menu_fourth")).performClick();
		GyCustomerServiceActivity a = started(GyCustomerServiceActivity.class);
		type(a, "et_phone", "13900001202");
		a.onSure(null);
		// The toast has to match the string resource looked up by name through RHelper.
		assertEquals(RHelper.getStringResNameByName(a, "gy_tv_qution_empty_fail"), ShadowToast.getTextOfLatestToast());
		// The empty question is refused before any request reaches the server.
		assertFalse(asked("13900001202"));
	}
}

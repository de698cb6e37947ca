package com.galtenor.zw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * The README's start example (left out of the normal test run): plays the Unity game's part. It calls the
 * MainActivity method named by -Dcall (default gyyx_login) and prints the screen shown, the toasts and what Unity got.
 * gyyx_pay, gyyx_logout and user_center first log in a demo account through the login dialog.
 */
public class Start extends Host {
	@Test
	public void start() throws Exception {
		String call = System.getProperty("call", "gyyx_login");
		Object[] args = {};
		if ("gyyx_pay".equals(call)) {
			args = new Object[] { "60元宝", "DEMO0001", "1", "6" };
		} else if ("upload_login_log".equals(call)) {
			args = new Object[] { "10001", "r1", "勇者", "10", "s1", "一区" };
		}
		if (call.equals("gyyx_pay") || call.equals("gyyx_logout") || call.equals("user_center")) {
			StubServer.addAccount("zwdemo", "demo1234", "custom", null);
			System.out.println("== logged in zwdemo, token " + login("zwdemo", "demo1234"));
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		}
		Method m = null;
		for (Method each : MainActivity.class.getMethods()) {
			if (each.getName().equals(call) && each.getParameterTypes().length == args.length) {
				m = each;
			}
		}
		if (m == null) {
			throw new IllegalArgumentException("MainActivity has no method " + call);
		}
		System.out.println("== Unity calls MainActivity." + call + Arrays.toString(args));
		m.invoke(main, args);
		idle(3000);
		// an activity the app started is launched as Android would
		Intent intent = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			intent = i;
		}
		if (intent != null && intent.getComponent() != null) {
			Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
					intent).setup();
			idle(2000);
		}
		// the window on top: the dialog, activity or float view the user sees
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		View top = windows.get(windows.size() - 1);
		Dialog d = ShadowDialog.getLatestDialog();
		CharSequence title = ((WindowManager.LayoutParams) top.getLayoutParams()).getTitle();
		System.out.println("== screen: " + (d != null && d.getWindow().getDecorView() == top ? "dialog"
				: title.length() > 0 ? title : "float window"));
		print(top);
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("== toast: " + ReflectionHelpers.getField(shadowOf(t), "text"));
		}
		synchronized (UnityPlayer.MESSAGES) {
			for (String[] msg : UnityPlayer.MESSAGES) {
				System.out.println("== Unity " + msg[0] + "." + msg[1] + "(" + msg[2] + ")");
			}
		}
	}

	/** lets the main looper and the app's worker threads run */
	private static void idle(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** the shown texts and hints of the view tree, one a line */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof ImageView && v.getId() > 0) {
			System.out.println("   image " + name);
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String kind = v instanceof EditText ? "input" : v.isClickable() ? "button" : "text";
			if (t.getText().length() > 0 || t.getHint() != null) {
				System.out.println("   " + kind + " " + name + ": " + t.getText()
						+ (t.getHint() != null ? "  (hint: " + t.getHint() + ")" : ""));
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

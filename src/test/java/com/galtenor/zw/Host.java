package com.galtenor.zw;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.mividor.mobile.utils.RHelper;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/**
 * The host's part for the tests: the stand-in server, MainActivity launched as Android does, and Unity's calls.
 */
// The JDK's TLS server of the stand-in can't run beside Conscrypt: the JVM's own TLS serves both ends.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class Host {
	protected MainActivity main;

	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@Before
	public void launch() {
		if (System.getProperty("log") != null) {
			ShadowLog.stream = System.out;
		}
		UnityPlayer.MESSAGES.clear();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void online() {
		offline(false);
	}

	/** Runs the main looper until the condition holds: worker threads post their results to it. */
	protected static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/** Cuts the phone's network (every request fails to connect, as with no signal) or gives it back. */
	protected static void offline(boolean off) {
		for (String scheme : new String[] { "http", "https" }) {
			if (off) {
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				System.setProperty(scheme + ".proxyPort", "9");
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	/** The last message Unity's GameWorld received by that method name, or null. */
	protected static String unity(String method) {
		String last = null;
		synchronized (UnityPlayer.MESSAGES) {
			for (String[] m : UnityPlayer.MESSAGES) {
				if ("GameWorld".equals(m[0]) && method.equals(m[1])) {
					last = m[2];
				}
			}
		}
		return last;
	}

	/** The dialog on top, once it shows the view of that name. */
	protected static Dialog dialogWith(final String viewName) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(id(viewName)) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	protected static int id(String name) {
		return RHelper.getIdResIDByName(RuntimeEnvironment.getApplication(), name);
	}

	protected static <T extends View> T find(Dialog d, String name) {
		return d.findViewById(id(name));
	}

	protected static <T extends View> T find(Activity a, String name) {
		return a.findViewById(id(name));
	}

	protected static void type(Dialog d, String name, String text) {
		((TextView) find(d, name)).setText(text);
	}

	protected static void type(Activity a, String name, String text) {
		((TextView) find(a, name)).setText(text);
	}

	/** The activity the app started last, of that class, launched as Android would. */
	protected static <T extends Activity> T started(final Class<T> cls) {
		final Intent[] intent = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
						intent[0] = i;
					}
				}
				return intent[0] != null;
			}
		});
		return Robolectric.buildActivity(cls, intent[0]).setup().get();
	}

	/** Unity calls gyyx_login; the user logs in with account and password; returns the token Unity received. */
	protected String login(String account, String password) {
		main.gyyx_login();
		Dialog d = dialogWith("btn_account_login");
		type(d, "gy_account", account);
		type(d, "gy_pwd", password);
		find(d, "btn_account_login").performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return unity("LoginResult") != null;
			}
		});
		return unity("LoginResult");
	}
}

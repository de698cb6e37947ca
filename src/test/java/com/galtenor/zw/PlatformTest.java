/*
 * Tests for the platform services MainActivity offers the game: device fingerprint, enter-game
 * logs, the required-method query, anti-addiction by the birth date in an id number, push
 * notifications and the uninstall watcher. Results are checked on StubServer, in the app's local
 * log file, on standard output, in toasts, or in the notification manager. The appFolder rule acts
 * only on tests whose names begin with uninstall, and wraps everything else unchanged.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.mividor.extension.common.GyyxLogRecord;
import cn.mividor.platform.GyyxSDKUnify;

import com.igexin.sdk.PushManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

public class PlatformTest extends Host {
	// The app's folder UninstallService watches; this machine is the device, so the uninstall test makes it
	// before MainActivity starts and removes what it made afterwards.
	private static final File APP_LIB = new File("/data/data/com.galtenor.zw/lib");

	@Rule
	public TestRule appFolder = new TestRule() {
		public Statement apply(final Statement base, final Description d) {
			return new Statement() {
				public void evaluate() throws Throwable {
					if (!d.getMethodName().startsWith("uninstall")) {
						base.evaluate();
						return;
					}
					// Walks up to the highest missing ancestor, so cleanup removes only folders
					// this rule created. If /data exists but /data/data does not, top ends as
					// /data/data.
					File top = APP_LIB;
					while (!top.getParentFile().exists()) {
						top = top.getParentFile();
					}
					APP_LIB.mkdirs();
					try {
						base.evaluate();
					} finally {
						// Deletes from lib upward and stops at top's parent, which already
						// existed. delete() removes only empty folders, and its result is not
						// checked.
						for (File f = APP_LIB; !f.equals(top.getParentFile()); f = f.getParentFile()) {
							f.delete();
						}
					}
				}
			};
		}
	};

	@Test
	public void fingerSendsServersDeviceIdToUnity() {
		main.finger();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return unity("FingerResult") != null;
			}
		});
		// The value sent to Unity must be one of the device ids the stub server handed out.
		assertTrue(StubServer.deviceIds().contains(unity("FingerResult")));
	}

	@Test
	public void enterGameLogIsWrittenAndUploaded() throws Exception {
		main.upload_login_log("5001", "r5001", "剑客", "12", "s3", "三区");
		// [^\n]* keeps type and roleName on the same log line, while (?s) lets the outer .* span
		// the other lines.
		assertTrue(localLog().matches("(?s).*\"type\":\"enter\"[^\n]*\"roleName\":\"剑客\".*"));
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Only the first login log with this role id is judged, and every listed field
				// must match.
				for (Map<String, String> log : StubServer.logs()) {
					if ("login".equals(log.get("kind")) && "r5001".equals(log.get("roleId"))) {
						return "剑客".equals(log.get("roleName")) && "12".equals(log.get("roleLevel"))
								&& "s3".equals(log.get("serverId")) && "三区".equals(log.get("serverName"))
								&& "5001".equals(log.get("userId")) && "zw1001".equals(log.get("app_id"));
					}
				}
				return false;
			}
		});
	}

	@Test
	public void requiredMethodAnswersWhatThisPlatformDoes() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer and restored in finally, so an exception from
		// required_method cannot leave System.out redirected.
		System.setOut(new PrintStream(printed));
		try {
			main.required_method();
		} finally {
			System.setOut(out);
		}
		// "usercenter" is there: true, then 0
		assertEquals("true\n0\n", printed.toString());
		// Seven names are queried, and only checkUpdate is unsupported.
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, false },
				GyyxSDKUnify.getInstance().hasMethods(new String[] { "recharge", "usercenter", "logout",
						"showFloatWindow", "addictionPrevention", "realNameRegister", "checkUpdate" }));
	}

	@Test
	public void addictionPreventionByBirthDateOfIdNumber() {
		String id = StubServer.addAccount("zwidcheck1", "pass1234", "custom", null);
		login("zwidcheck1", "pass1234");
		// With no identity stored, the no-data toast is expected. An id with an early birth date
		// then gives the adult toast, which ends in a space.
		addiction("无该数据");
		StubServer.setIdentity(id, "张三", "110101199001011234");
		addiction("已成年 ");
		Calendar tenYearsAgo = Calendar.getInstance();
		tenYearsAgo.add(Calendar.YEAR, -10);
		// The id is rebuilt with today's date minus ten years, as yyyyMMdd, between the same
		// six-digit prefix and four-digit suffix, so the holder stays under age whenever the test
		// runs.
		StubServer.setIdentity(id, "张小三", "110101" + new SimpleDateFormat("yyyyMMdd").format(tenYearsAgo.getTime()) + "1234");
		addiction("未成年");
	}

	@Test
	public void pushedMessageBecomesNotification() {
		PushManager.push(main, "今晚八点攻城".getBytes());
		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !Shadows.shadowOf(nm).getAllNotifications().isEmpty();
			}
		});
		List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
		// Only the newest notification is checked: its icon must be the push drawable, and its
		// text the pushed message after the fixed prefix.
		Notification n = all.get(all.size() - 1);
		assertEquals(main.getResources().getIdentifier("push", "drawable", main.getPackageName()), n.icon);
		assertEquals("推送过来的消息是：今晚八点攻城", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void uninstallCallbackWritesLogWhenWatchedFolderIsRemoved() {
		// delete() returns true only if the rule's folder existed and was empty. Its removal is
		// what the watcher must log as an uninstall.
		assertTrue(APP_LIB.delete());
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return localLog().contains("\"type\":\"uninstall\"");
			}
		});
	}

	private void addiction(final String toast) {
		ShadowToast.reset();
		main.gyyx_addiction();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The game logs the app keeps in its own storage. */
	private String localLog() throws Exception {
		File f = new File(main.getFilesDir(), GyyxLogRecord.LOG_FILE);
		// A missing file reads as an empty string, so a check on it gives false instead of
		// throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}
}

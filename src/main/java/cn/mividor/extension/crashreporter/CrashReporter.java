/*
 * Installs a process-wide uncaught-exception handler that appends one JSON line per crash (thread,
 * user id from the adapter's static userInfo, MAC, model, API level, stack) to the app-private
 * CRASH_FILE, then passes the exception to the handler installed before it. init must run first,
 * since writeCrash uses the context it stores.
 */
package cn.mividor.extension.crashreporter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.mividor.extension.common.GyyxSdkBaseAdapter;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * 崩溃收集：未捕获的异常写一条记录（一行 JSON）到应用 files 目录下的 CRASH_FILE，再交给原来的处理器
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	public static final String CRASH_FILE = "gyyx_crash.txt";

	private static CrashReporter instance;
	private Thread.UncaughtExceptionHandler previous;
	private Context context;

	private CrashReporter() {

	}

	public static synchronized void init(Activity activity, GyyxSdkBaseAdapter adapter) {
		// 只注册一次，否则每次 init 都会多套一层
		if (instance == null) {
			instance = new CrashReporter();
			instance.previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(instance);
		}
		// Refreshed on every call, holding the application context rather than the passed
		// activity.
		instance.context = activity.getApplicationContext();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Recorded before delegating, because the previous handler may end the process.
		writeCrash(thread, ex);
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	private void writeCrash(Thread thread, Throwable ex) {
		FileOutputStream out = null;
		try {
			StringWriter stack = new StringWriter();
			ex.printStackTrace(new PrintWriter(stack));
			JSONObject json = new JSONObject();
			json.put("time", System.currentTimeMillis());
			json.put("thread", thread.getName());
			json.put("user_id", GyyxSdkBaseAdapter.userInfo.getID());
			json.put("mac", DeviceInfo.getMacAddr(context));
			json.put("model", Build.MODEL);
			json.put("api_level", Build.VERSION.SDK_INT);
			json.put("stack", stack.toString());
			out = context.openFileOutput(CRASH_FILE, Context.MODE_APPEND);
			out.write((json.toString() + "\n").getBytes("UTF-8"));
		} catch (Throwable e) {
			Log.e("----->", "write crash fail", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}

// Stand-in for the push vendor's com.igexin.sdk.PushManager (Getui SDK, legacy broadcast model).
// initialize registers the app as the vendor's service does: it gives the app a client id computed from
// the package name and the PUSH_APPID meta-data, and delivers it to the app's receiver as a broadcast
// with action "com.igexin.sdk.action.<PUSH_APPID>", int extra "action" = 10002 and String "clientid".
// push(context, payload) stands for a message the vendor's side pushes to the app (action 10001, byte[] "payload").
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.UUID;

public class PushManager {
	private static final String VERSION = "stand-in-1.0";
	private static PushManager instance;

	private PushManager() {
	}

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public String getVersion(Context context) {
		return VERSION;
	}

	public void initialize(Context context) {
		String appId = appId(context);
		if (appId == null) {
			// the vendor's service cannot register an app without its id
			Log.w("----->", "PushManager: no PUSH_APPID");
			return;
		}
		String clientId = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + appId).getBytes())
				.toString().replace("-", "");
		Intent intent = new Intent("com.igexin.sdk.action." + appId);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}

	public void stopService(Context context) {
		Log.i("----->", "PushManager: service stopped");
	}

	/**
	 * The vendor's side pushes a message to the app: its service delivers it to the app's receiver with
	 * action 10001 and the message bytes as "payload".
	 */
	public static void push(Context context, byte[] payload) {
		Intent intent = new Intent("com.igexin.sdk.action." + appId(context));
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10001);
		intent.putExtra("payload", payload);
		context.sendBroadcast(intent);
	}

	private static String appId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData.getString("PUSH_APPID");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
}

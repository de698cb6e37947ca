/*
 * Loads the gyyx-jni native library when the class is first used. On construction, if the
 * Uninstall preferences have no saved flag, it saves the flag, captures the MAC and IMEI into
 * static fields and passes the app's lib directory path to the native init. callback reads those
 * statics and the stored context to write a game-uninstall log through GyyxLogRecord, at most once
 * per process.
 */
package cn.mividor.extension.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.mividor.extension.common.GyyxLogRecord;
import cn.mividor.extension.crashreporter.DeviceInfo;
import cn.mividor.extension.util.ConfigUtils;
import cn.mividor.extension.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class UninstallService {

	static {
		Log.d("----->", "load jni lib");
		System.loadLibrary("gyyx-jni");
	}
	private static int initNum = 0;
	private static Context context;
	private static String mac;
	private static String imei;
	/**
	 * 完成一次游戏卸载log上传
	 * @param context
	 */
	public UninstallService(Context context) {
		// Sets the static context through this, so every instance shares the latest one and
		// callback uses it.
		this.context = context;
		Log.i("----->", "Servicer is UninstallService()");
		if(!IsSaveUninstall()){
			// The flag is saved before init runs, so later constructions skip the native setup
			// while the preference persists.
			SaveUninstall();
			mac = DeviceInfo.getMacAddr(context);
			imei = Utils.getimei(context);
			Log.i("----->", "/data/data/" + context.getPackageName() + "/shard_prefs");
			init("/data/data/" + context.getPackageName() + "/lib");
		}
	}
	
	private void SaveUninstall(){
		SharedPreferences settings = context.getSharedPreferences("Uninstall", Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = settings.edit();  
        editor.putString("isOpen", "true"); 
        editor.commit();
	}

	private boolean IsSaveUninstall(){
		SharedPreferences settings = context.getSharedPreferences("Uninstall", Context.MODE_PRIVATE);  
        SharedPreferences.Editor editor = settings.edit();  
        editor.commit();
        // Counts as saved when isOpen holds anything but "false"; a missing key defaults to
        // "false". The edit and commit above it write nothing.
        return !settings.getString("isOpen", "false").equals("false");
	}

	private static void callback(){
		Log.i("----->", "initNum is " + initNum);
		// initNum makes the log a one-shot: the first call bumps it to 1, later calls only log.
		if(initNum == 0) {
			initNum++;
			Map<String, String> extendMap = new HashMap<String, String>();
			extendMap.put("mac", mac);
			extendMap.put("imei", imei);
			GyyxLogRecord.writeGameUninstallLog(ConfigUtils.refineConfigMsg(context), context, extendMap);
		}
	}
	
	private native void init(String path);
}

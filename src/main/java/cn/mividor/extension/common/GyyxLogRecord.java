/*
 * Appends game-event records, one JSON object per line, to LOG_FILE in the app's private files
 * directory. The four public writers differ only in the type string they hand to writeLog. Each
 * record gets type and time, then app_id and extend_id when a config is given, then every caller
 * entry. Failures are only logged, so callers never see an exception.
 */
package cn.mividor.extension.common;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * 本地游戏日志：每条一行 JSON，追加写在应用自己的 files 目录下的 LOG_FILE 中
 */
public class GyyxLogRecord {
	public static final String LOG_FILE = "gyyx_game_log.txt";

	/**
	 * 进入游戏日志
	 */
	public static void writeGameEnterLog(GyyxConfigParameters config, Context context, Map<?, ?> params) {
		writeLog("enter", config, context, params);
	}

	/**
	 * 更新完成日志
	 */
	public static void writeGameUpdatedLog(GyyxConfigParameters config, Context context, Map<?, ?> params) {
		writeLog("updated", config, context, params);
	}

	/**
	 * 更新中日志
	 */
	public static void writeGameUpdatingLog(GyyxConfigParameters config, Context context, Map<?, ?> params) {
		writeLog("updating", config, context, params);
	}

	/**
	 * 卸载日志
	 */
	public static void writeGameUninstallLog(GyyxConfigParameters config, Context context, Map<String, String> params) {
		writeLog("uninstall", config, context, params);
	}

	/**
	 * Synchronized on the class so two concurrent writers never interleave bytes of their lines;
	 * the stream is opened and closed for each record.
	 */
	private static synchronized void writeLog(String type, GyyxConfigParameters config, Context context, Map<?, ?> params) {
		FileOutputStream out = null;
		try {
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("time", System.currentTimeMillis());
			// init 之前 config 为 null
			if (config != null) {
				json.put("app_id", config.getAppId());
				json.put("extend_id", config.getExtendId());
			}
			// Caller entries go in last and overwrite earlier keys, so params {"type": "x"} logs
			// type x instead of enter; keys are turned into text with String.valueOf.
			for (Map.Entry<?, ?> entry : params.entrySet()) {
				json.put(String.valueOf(entry.getKey()), entry.getValue());
			}
			out = context.openFileOutput(LOG_FILE, Context.MODE_APPEND);
			out.write((json.toString() + "\n").getBytes("UTF-8"));
			Log.i("----->", "log " + json.toString());
		} catch (Exception e) {
			Log.e("----->", "write log fail", e);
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

/*
 * Reads and writes ints in a private preference file; commit writes synchronously, and a stored 0
 * can't be told apart from a missing key.
 */
package cn.mividor.mobile.utils;

import android.content.Context;

/**
 * SharedPreferences读写，未存过的值为0
 */
public class SharePrefHelper {

	public static int getIntFromSp(Context context, String spName, String key) {
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getInt(key, 0);
	}

	public static void writeIntToSp(Context context, String spName, String key, int value) {
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}

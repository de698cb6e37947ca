/*
 * Finds resource IDs by name and type in the app's own package through getIdentifier, so code can
 * reach layouts, views, strings, drawables and styles without the generated R class; a missing
 * name gives 0.
 */
package cn.mividor.mobile.utils;

import android.content.Context;

/**
 * 按名称查找资源
 */
public class RHelper {

	private static int getResID(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutResIDByName(Context context, String name) {
		return getResID(context, name, "layout");
	}

	public static int getIdResIDByName(Context context, String name) {
		return getResID(context, name, "id");
	}

	public static int getStringResIDByName(Context context, String name) {
		return getResID(context, name, "string");
	}

	public static int getDrawableResIDByName(Context context, String name) {
		return getResID(context, name, "drawable");
	}

	public static int getStyleResIDByName(Context context, String name) {
		return getResID(context, name, "style");
	}

	/**
	 * 返回字符串资源的文字；没有该资源时返回名称本身
	 */
	public static String getStringResNameByName(Context context, String name) {
		int id = getStringResIDByName(context, name);
		// With no such string, a lookup of error_request returns the text error_request itself.
		return id == 0 ? name : context.getString(id);
	}
}

/*
 * Builds a GyyxConfigParameters from the application's manifest meta-data keys appId, appKey,
 * platformIdMd5, oriention and extendId. It never returns null: if the package lookup fails or
 * there is no meta-data, every field of the returned object stays null.
 */
package cn.mividor.extension.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import cn.mividor.extension.common.GyyxConfigParameters;

/**
 * 读取sdk配置参数：manifest 中 application 的 meta-data，名字同 GyyxConfigParameters 的 getter
 */
public class ConfigUtils {

	public static GyyxConfigParameters refineConfigMsg(Context context) {
		GyyxConfigParameters config = new GyyxConfigParameters();
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			if (metaData != null) {
				config.setAppId(getValue(metaData, "appId"));
				config.setAppKey(getValue(metaData, "appKey"));
				config.setPlatformIdMd5(getValue(metaData, "platformIdMd5"));
				config.setOriention(getValue(metaData, "oriention"));
				config.setExtendId(getValue(metaData, "extendId"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("----->", "read config fail", e);
		}
		return config;
	}

	// 纯数字的值 aapt 会存成数字，这里统一转成字符串
	private static String getValue(Bundle metaData, String name) {
		Object value = metaData.get(name);
		// Example: a meta-data value 10001 comes back as an Integer and toString gives "10001"; an
		// absent key gives null.
		return value == null ? null : value.toString();
	}
}

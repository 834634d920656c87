/*
 * Looks up one value in the application's manifest meta-data by key and returns it as text.
 */
package com.zentafen.taxi.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class CommUtil {

	/**
	 * 读取 AndroidManifest.xml 中 application 的 meta-data（如渠道号 UMENG_CHANNEL），没有时返回 ""。
	 */
	public static String getChannal(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// Both null checks are needed: the bundle is null when the app declares no meta-data,
			// and get returns null for an absent key. Non-string values such as numbers become
			// text through String.valueOf.
			if (info.metaData != null && info.metaData.get(key) != null) {
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("CommUtil", e.getMessage());
		}
		return "";
	}
}

package com.selmemex.max.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PushHelper {
	/** The push log kept between starts. */
	public static String logStringCache = "";

	public static String getLogText(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("KEY_PUSH", Context.MODE_PRIVATE);
		return preferences.getString("log_text", "");
	}

	/** Whether the push service has bound this phone, as it reports to the app. */
	public static boolean hasBind(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("KEY_PUSH", Context.MODE_PRIVATE);
		// Any letter case of ok counts. A missing flag counts as not bound.
		return "ok".equalsIgnoreCase(preferences.getString("bind_flag", ""));
	}

	/** A meta-data value of the application in the manifest, or null. */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			// Without GET_META_DATA, metaData is not filled in.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			// Also null when the key is missing or its value is not a string.
			return metaData != null ? metaData.getString(metaKey) : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

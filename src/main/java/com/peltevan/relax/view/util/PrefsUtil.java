package com.peltevan.relax.view.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file: each sound's level under its raw id,
 * and the about setting that DownloadTask stores.
 */
public class PrefsUtil {

	public static final String ABOUT_KEY = "about";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("relax", Context.MODE_PRIVATE);
	}

	public static void putInt(Context context, String key, int value) {
		// commit writes before returning, so the value is on disk once putInt returns.
		prefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * Returns 0 when nothing is saved under the key.
	 */
	public static int getInt(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static boolean isAboutEnabled(Context context) {
		// Only exactly 1 enables About; 0, nothing saved or any other number hides it.
		return getInt(context, ABOUT_KEY) == 1;
	}
}

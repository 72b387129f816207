/*
 * Wraps the app's default SharedPreferences with one getter and one setter per type, each
 * reopening the preferences from the context it is given. The setters commit with apply, so
 * getters see the new value at once while the disk write finishes in the background.
 */
package evtevik.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values in the app's default preferences; an unset key reads as 0, false or "".
 */
public class SharedPrefUtils {
	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int getInt(Context context, String key) {
		// A key stored under a different type makes SharedPreferences throw ClassCastException
		// instead of returning the default.
		return getPrefs(context).getInt(key, 0);
	}

	public static void setInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).apply();
	}

	public static long getLong(Context context, String key) {
		return getPrefs(context).getLong(key, 0);
	}

	public static void setLong(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key) {
		return getPrefs(context).getBoolean(key, false);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).apply();
	}

	public static String getString(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static void setString(Context context, String key, String value) {
		// A null value passed to putString removes the key, so the next getString returns the
		// default.
		getPrefs(context).edit().putString(key, value).apply();
	}
}

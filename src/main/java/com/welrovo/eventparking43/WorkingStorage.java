/*
 * Every value lives in one private SharedPreferences file named WorkingStorage, keyed by string.
 */
package com.welrovo.eventparking43;

import android.content.Context;
import android.content.SharedPreferences;

/** The settings every screen keeps, by the numeric keys of Defines; they survive a restart. */
public class WorkingStorage {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("WorkingStorage", Context.MODE_PRIVATE);
	}

	public static void StoreCharVal(String key, String value, Context context) {
		// commit writes before returning, so a value is there for the next read, from any screen.
		prefs(context).edit().putString(key, value).commit();
	}

	public static String GetCharVal(String key, Context context) {
		// A missing key reads as "", which is why callers test for the empty string.
		return prefs(context).getString(key, "");
	}

	public static void StoreLongVal(String key, long value, Context context) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static long GetLongVal(String key, Context context) {
		// A missing long reads as 0.
		return prefs(context).getLong(key, 0);
	}
}

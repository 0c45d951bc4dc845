/*
 * Gets and puts booleans, longs and strings by key. Each put is committed synchronously before it
 * returns.
 */
package com.selnoren.scanner.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnoren.scanner.App;

/**
 * Short preference wrapper on the same "selnoren_setting" file that Common and BaseActivity use.
 */
public class P {

	/**
	 * The file name is the same one Common uses, so values written through either class are
	 * visible to the other.
	 */
	private static SharedPreferences sp() {
		return App.get().getSharedPreferences("selnoren_setting", Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return sp().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		sp().edit().putBoolean(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return sp().getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		sp().edit().putLong(key, value).commit();
	}

	public static String getString(String key, String defValue) {
		return sp().getString(key, defValue);
	}

	public static void putString(String key, String value) {
		sp().edit().putString(key, value).commit();
	}
}

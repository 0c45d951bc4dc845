package com.selnoren.scanner.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.selnoren.scanner.App;

/**
 * Static helpers on the App context. Preferences live in the "selnoren_setting" file, and the
 * key always comes first (BaseActivity.editPreference takes the value first).
 */
public final class Common {

	private static final String PREF_NAME = "selnoren_setting";

	private Common() {
	}

	private static SharedPreferences sp() {
		return App.get().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static int getPreference(String key, int defValue) {
		return sp().getInt(key, defValue);
	}

	public static String getPreference(String key, String defValue) {
		return sp().getString(key, defValue);
	}

	/**
	 * A null value is stored as null, so a later getPreference returns its default.
	 */
	public static void editPreference(String key, String value) {
		sp().edit().putString(key, value).commit();
	}

	public static void editPreference(String key, int value) {
		sp().edit().putInt(key, value).commit();
	}

	public static void editPreference(String key, boolean value) {
		sp().edit().putBoolean(key, value).commit();
	}

	public static void editPreference(String key, long value) {
		sp().edit().putLong(key, value).commit();
	}

	public static void removePreference(String key) {
		sp().edit().remove(key).commit();
	}

	public static void shortToast(int resId) {
		toast(App.get().getString(resId), Toast.LENGTH_SHORT);
	}

	public static void shortToast(String text) {
		toast(text, Toast.LENGTH_SHORT);
	}

	public static void longToast(int resId) {
		toast(App.get().getString(resId), Toast.LENGTH_LONG);
	}

	/**
	 * Safe from any thread: off the main thread the toast is posted to the main looper.
	 */
	private static void toast(final String text, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(App.get(), text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(App.get(), text, duration).show();
				}
			});
		}
	}

	/**
	 * Hides the soft keyboard shown for v's window. A null view (no focus) is ignored.
	 */
	public static void hideInputSoftWindow(View v) {
		if (v == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) App.get().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * True when at least one activity can handle the intent.
	 */
	public static boolean isIntentSafe(Intent intent) {
		return intent != null && !App.get().getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static boolean isPermissionGranted(String permission) {
		return App.get().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Pixels to sp by the font scale, e.g. 30 px at scaledDensity 1.5 gives 20 sp.
	 */
	public static float px2sp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}
}

// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics). Plain: nothing is sent
// anywhere; events and errors are only written to the log, and there is no online configuration.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/** Crash reporting hook: nothing to install here. */
	public static void onError(Context context) {
	}

	/** Online configuration: there is no server, so nothing is fetched. */
	public static void updateOnlineConfig(Context context) {
	}

	/** No online configuration is known: every key answers an empty string. */
	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void onEvent(Context context, String eventId) {
		if (debug) {
			Log.d(TAG, "event " + eventId);
		}
	}

	public static void reportError(Context context, String error) {
		Log.w(TAG, "error " + error);
	}
}

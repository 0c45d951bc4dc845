package com.selnoren.scanner.util;

import android.app.Activity;

/**
 * Holds the WeChat entry activity so it can be finished once the reply has been sent.
 */
public class FinishActivityUtil {

	private static Activity sActivity;

	public static void setActivity(Activity activity) {
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}
}

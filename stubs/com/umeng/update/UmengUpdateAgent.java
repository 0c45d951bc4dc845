// Stand-in for the Umeng update SDK's UmengUpdateAgent (com.umeng.update). Plain: there is no update
// server; every check answers "no newer version" (status 1) to the listener, on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
	private static UmengUpdateListener updateListener;
	private static UmengDownloadListener downloadListener;
	private static boolean autoPopup = true;
	private static boolean onlyWifi = true;

	public static void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void setUpdateOnlyWifi(boolean wifi) {
		onlyWifi = wifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setOnDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UpdateResponse response = new UpdateResponse();
				response.hasUpdate = false;
				listener.onUpdateReturned(1, response);
			}
		});
	}

	/** Only reached with status 0, which this stand-in never answers; nothing to download. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		Log.i("UmengUpdateAgent", "no update to show");
	}
}

/*
 * Lazily created singleton with three helpers: stop the message service, stop the sync service
 * (both through the application context), and report whether the active network is an available
 * Wi-Fi connection.
 */
package com.selnoren.scanner.sync;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnoren.scanner.App;

public class SyncUtil {

	private static SyncUtil thiz = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized SyncUtil get() {
		if (thiz == null) {
			thiz = new SyncUtil();
		}
		return thiz;
	}

	// 停止消息服务
	public void stopMsgService() {
		Intent intent = new Intent(App.get(), MsgService.class);
		App.get().stopService(intent);
	}

	// 停止同步服务
	public void stopSyncService() {
		Intent intent = new Intent(App.get(), SyncService.class);
		App.get().stopService(intent);
	}

	// 检测WiFi网络是否可用
	public boolean isNetworkAvailable() {
		boolean res = false;
		ConnectivityManager connectivity = (ConnectivityManager) App.get()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connectivity.getActiveNetworkInfo();
		// With no active network, res keeps its initial false, as it does for any connection that
		// is not Wi-Fi.
		if (net != null) {
			if (net.isAvailable() && net.getType() == ConnectivityManager.TYPE_WIFI) {
				res =  true;
			} else {
				res =  false;
			}
		}
		return res;
	}
}

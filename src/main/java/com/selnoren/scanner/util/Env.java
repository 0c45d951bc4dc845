package com.selnoren.scanner.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.selnoren.scanner.App;

/**
 * Device environment checks: storage, network and processing power.
 */
public class Env {

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * Wi-Fi, or a mobile network faster than 2G (GPRS, EDGE, CDMA, 1xRTT and iDEN count as 2G).
	 */
	public static boolean isWifiOr3G() {
		NetworkInfo info = activeNetwork();
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}

	/**
	 * A device with more than one core and at least 48 MB of heap is fast enough for corner
	 * detection on every captured card.
	 */
	public static boolean isGoodDev() {
		Runtime rt = Runtime.getRuntime();
		return rt.availableProcessors() > 1 && rt.maxMemory() >= 48L * 1024 * 1024;
	}
}

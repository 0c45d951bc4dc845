/*
 * Starts MsgService on each connectivity broadcast whose network is available Wi-Fi, and stops it
 * for any other network, including mobile data that MsgService itself would accept; broadcasts
 * without a NetworkInfo extra are ignored.
 */
package com.selnoren.scanner.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;

import com.selnoren.scanner.App;

public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null) {
			Parcelable parcelable = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(parcelable instanceof NetworkInfo) {
				NetworkInfo networkInfo = (NetworkInfo) parcelable;
				if (networkInfo.isAvailable() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					App.get().startService(MsgService.getIntent(App.get()));
				} else {
					App.get().stopService(MsgService.getIntent(App.get()));
				}
			}
		}
	}

}

/*
 * Runs one AssetSync at a time on a background thread and queues start requests that arrive while
 * App.isSync is set. A request is dropped when offline or not on Wi-Fi or 3G, which also sets
 * App.progress to -1, or when logged out, which leaves progress unchanged.
 */
package com.selnoren.scanner.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.selnoren.scanner.App;
import com.selnoren.scanner.util.Env;

import java.util.LinkedList;
import java.util.Queue;

public class SyncService extends Service {
	private Handler wait = new Handler();
	private final Queue<Intent> msgQueue = new LinkedList<Intent>();

	public static Intent getIntent(Context context) {
		return new Intent(context, SyncService.class);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(!Env.isNetworkAvailable()) {
			App.progress = -1;
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		if(!Env.isWifiOr3G()) {
			App.progress = -1;
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		if(!App.get().isLogin()) {
			stopSelf();
			return super.onStartCommand(intent,flags,startId);
		}
		// While a sync runs, a runnable rechecks App.isSync every second on this handler and
		// starts the oldest queued request once the flag clears; each busy start posts its own
		// checker.
		msgQueue.offer(intent);
		if(App.isSync) {
			// 正在同步时每秒检查一次，结束后处理队列中的下一个请求
			wait.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(App.isSync) {
						wait.postDelayed(this, 1000);
					} else {
						wait.removeCallbacks(this);
						if(!msgQueue.isEmpty()) {
							startSync(msgQueue.poll());
						}
					}
				}
			}, 1000);
		} else {
			startSync(msgQueue.poll());
		}
		return super.onStartCommand(intent,flags,startId);
	}
	
	private void startSync(final Intent intent) {
		if(intent != null) {
			// Set on the calling thread before the worker starts so a start command arriving
			// meanwhile is queued; the DO_NOT_SYNC_IMAGE extra turns image sync off.
			App.isSync = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					App.isSync = true;
					boolean syncImage = !intent.getBooleanExtra("DO_NOT_SYNC_IMAGE", false);
					new AssetSync().sync(syncImage);
				}
			}).start();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}

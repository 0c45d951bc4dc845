/*
 * Keeps a socket.io connection to the message server while the app is in the foreground, online
 * and logged in, and turns server events into sync work. onStartCommand connects once and records
 * this in the static mIsListening, which the connection callbacks clear on error or disconnect so
 * that a later start reconnects. The socket and clientId are static and outlive a single service
 * instance. Event u starts SyncService without image sync, and event ui downloads one image
 * through ImageSync.updateLocalImage.
 */
package com.selnoren.scanner.sync;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.selnoren.scanner.App;
import com.selnoren.scanner.model.Contact;
import com.selnoren.scanner.util.ArrayUtils;
import com.selnoren.scanner.util.Env;
import com.selnoren.scanner.util.L;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgService extends Service {
	private static final String tag = "MsgService";
	/**
	 * Set by listen to android_ plus the current time in milliseconds and read by ImageSync for
	 * uploads; null until the first listen.
	 */
	public static String clientId;
	private static SocketIO socket;
	private static boolean mIsListening;

	public static Intent getIntent(Context context) {
		return new Intent(context, MsgService.class);
	}
	
	/**
	 * True only if some running process matches this package name, ignoring case, with foreground
	 * importance; false when App.get() is null or the list is empty.
	 */
	private boolean isForegroundRunning() {
		boolean isForeground = false;
		Context context = App.get();
		if (context != null) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
			List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses(); 
			if (!ArrayUtils.isEmpty(processList)) { 
				Iterator<ActivityManager.RunningAppProcessInfo> iterator = processList.iterator();
				ActivityManager.RunningAppProcessInfo processInfo;
				while (iterator.hasNext()) {
					processInfo = iterator.next();
					// 应用程序进程位于前台
					if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& context.getPackageName().equalsIgnoreCase(processInfo.processName)) {
						isForeground = true;
						break;
					}
				}
			}
		}
		return isForeground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		L.d(tag, "onStartCommand " + Thread.currentThread().getId());
		// While already listening a start does nothing; otherwise each failed check stops the
		// service before any connection is made.
		if(!mIsListening) {
			L.d(tag, "onStartCommand not listening ");
		    // 是否处于前台，如果不在前台则停止服务
		    boolean isForeground = isForegroundRunning();
		    if(!isForeground) {
		    	stopSelf();
		    	return super.onStartCommand(intent, flags, startId);
		    }
		    L.d(tag, "onStartCommand foreground");
			if(!Env.isNetworkAvailable()) {
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
			if(!Env.isWifiOr3G()) {
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
			if(!App.get().isLogin()) {
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
			// Set before connecting so overlapping starts do not open a second connection;
			// onConnect sets it again, and onError or onDisconnect clear it.
			mIsListening = true;
			L.d(tag, "onStartCommand listening");
			try {
				// An existing socket is reused even after onDestroy disconnected it, and the old
				// clientId is sent again.
				if (socket != null) {
					socket.reconnect();
					// a new connection: subscribe again (the account may have changed too)
					socket.emit("subscribe", App.get().getUserEmail(), clientId, App.get().getUserToken());
					L.d(tag, "onStartCommand reconnect");
				} else {
					socket = new SocketIO("http://msg.cardapp.example:8080/");
					L.d(tag, "onStartCommand listen");
					listen();
				}
			} catch (MalformedURLException e) {
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void listen() {
		socket.connect(new IOCallback() {
			@Override
			public void onMessage(JSONObject json, IOAcknowledge ack) {
				try {
					L.d(tag, "Server onJsonMessage: ", json.toString(2));
				} catch (JSONException e) {
				}
			}

			@Override
			public void onMessage(String data, IOAcknowledge ack) {
				L.d(tag, "Server onMessage: ", data);
			}

			@Override
			public void onError(SocketIOException e) {
				L.d(tag, "Connection onError: ", e.getMessage());
				mIsListening = false;
			}

			@Override
			public void onDisconnect() {
				L.d(tag, "Connection onDisconnect.");
				mIsListening = false;
			}

			@Override
			public void onConnect() {
				L.d(tag, "Connection onConnect: Connection established.");
				mIsListening = true;
			}

			@Override
			public void on(String event, IOAcknowledge ack, Object... arg) {
				if("u".equals(event)) {
					L.d(tag, event);
					Intent intentSync = SyncService.getIntent(App.get());
					intentSync.putExtra("DO_NOT_SYNC_IMAGE", true);
					App.get().startService(intentSync);
				} else if("ui".equals(event)) {
					// For ui the first argument is the image type and the second is the contact
					// sync id; the Contact passed on carries only that sync id.
					L.d(tag, event, arg[0], arg[1]);
					Contact contact = new Contact().syncCid(String.valueOf(arg[1]));
					ImageSync.updateLocalImage(String.valueOf(arg[0]), contact);
				}
			}
		});
		// The id is created after connect is called and sent with the subscribe right after it.
		clientId = "android_" + System.currentTimeMillis();

		L.d(tag, "listen: " + clientId);
		socket.emit("subscribe", App.get().getUserEmail(), clientId, App.get().getUserToken());
		L.d(tag, "listen:  END");

	}

	@Override
	public void onDestroy() {
		L.d(tag, "onDestroy");
		super.onDestroy();
		// The static socket reference is kept, so a later start reconnects instead of creating a
		// new socket.
		if (socket != null) {
			socket.disconnect();
		}
	}
}

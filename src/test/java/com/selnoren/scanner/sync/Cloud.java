package com.selnoren.scanner.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnoren.scanner.App;
import com.selnoren.scanner.Constants;
import com.selnoren.scanner.PanelActivity;
import com.selnoren.scanner.R;
import com.selnoren.scanner.db.ContactDbHelper;
import com.selnoren.scanner.user.LoginActivity;
import com.selnoren.scanner.util.EncryptUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test helper around the app: the server replacement in-process, the device (the app's task on top,
 * services run as the system runs them), fresh app data for a "second client", and a Peer: another
 * device of the same account talking to the server directly.
 */
public class Cloud {
	private static final Map<String, ServiceController<? extends Service>> sRunning = new HashMap<String, ServiceController<? extends Service>>();

	public static void setUp() throws Exception {
		server.Server.start();
		// frames wait for the clock (an endless view animation, e.g. the sync button's spin, would otherwise never let idle() end)
		ShadowChoreographer.setPaused(true);
		// native graphics fills its table of java.nio classes on first use, which fails at times on a
		// background thread (the card list's thumbnail loader): fill it here, on the main thread
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(App.get(), PanelActivity.class);
		shadowOf((ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		// the device: on Wi-Fi, with its SD card mounted
		shadowOf((ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freshAppData();
	}

	/** Another install: empty database, preferences and pictures, no service running. */
	public static void freshAppData() {
		try {
			for (int i = 0; App.isSync && i < 250; i++) {
				Thread.sleep(20); // a pass still running ends first
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		for (ServiceController<? extends Service> c : sRunning.values()) {
			c.destroy();
		}
		sRunning.clear();
		SQLiteDatabase db = ContactDbHelper.get(App.get()).getWritableDatabase();
		for (String table : new String[] { "contacts", "contacts_data", "groups", "relationship", "accounts", "search_index" }) {
			db.delete(table, null, null);
		}
		App.get().getSharedPreferences("selnoren_setting", 0).edit().clear().commit();
		File[] pics = new File(Constants.PIC_PATH_IN_SDCARD).listFiles();
		for (int i = 0; pics != null && i < pics.length; i++) {
			pics[i].delete();
		}
		App.progress = 0;
		App.isSync = false;
		App.showSyncProgress = false;
	}

	/** Runs the main looper (its clock with real time) and the services the app starts, until done (30 s at most). */
	public static boolean pumpUntil(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			runServices();
			if (done.call()) {
				return true;
			}
		}
		return false;
	}

	public static void pump(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/** A sync as the app's screens start one (progress reset, SyncService started), run to its end. */
	public static boolean sync() throws Exception {
		App.progress = 0;
		App.get().startService(SyncService.getIntent(App.get()));
		return syncEnds();
	}

	/** Pumps until a sync pass has ended (progress 100 or -1, nothing queued). */
	public static boolean syncEnds() throws Exception {
		return pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !App.isSync && (App.progress == 100f || App.progress == -1f)
						&& shadowOf(App.get()).peekNextStartedService() == null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(App.get()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = sRunning.remove(intent.getComponent().getClassName());
			if (c != null) {
				c.destroy();
			}
		}
		while ((intent = shadowOf(App.get()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = sRunning.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				sRunning.put(name, c);
			}
			c.withIntent(intent).startCommand(0, 1);
			if (shadowOf(c.get()).isStoppedBySelf()) {
				sRunning.remove(name).destroy();
			}
		}
	}

	public static boolean isRunning(Class<? extends Service> service) {
		return sRunning.containsKey(service.getName());
	}

	/** Starts the app's panel and logs in through the login screen (as from the settings' account row), then lets the first sync run. */
	public static PanelActivity login(String email, String pwd) throws Exception {
		PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.et_email)).setText(email);
		((TextView) login.findViewById(R.id.et_pwd)).setText(pwd);
		click(login.getWindow().getDecorView(), R.id.btn_login);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		if (!pumpUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return App.get().isLogin();
			}
		}) || !syncEnds() || App.progress != 100f) {
			throw new AssertionError("login and first sync of " + email + " did not end well: progress " + App.progress);
		}
		return panel;
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers an account on the server as another device would. */
	public static void register(String email, String pwd) throws Exception {
		http("POST", "user/register", "email=" + email + "&pwd=" + EncryptUtil.SHA1(pwd), null);
	}

	/** An HTTP call to api.cardapp.example: the body, or "HTTP <status>" when it is not 2xx. */
	public static String http(String method, String path, String form, byte[] raw) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.cardapp.example/" + path).openConnection();
		c.setRequestMethod(method);
		if (form != null || raw != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", form != null ? "application/x-www-form-urlencoded" : "application/json");
			OutputStream out = c.getOutputStream();
			out.write(form != null ? form.getBytes(StandardCharsets.UTF_8) : raw);
			out.close();
		}
		return c.getResponseCode() / 100 != 2 ? "HTTP " + c.getResponseCode() : new String(read(c.getInputStream()), "UTF-8");
	}

	public static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toByteArray();
	}

	/** Another device of the account: logs in, listens to the push service, reads and commits cards. */
	public static class Peer {
		public final String token;
		public final String clientId = "peer_" + System.nanoTime();
		public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public Peer(String email, String pwd) throws Exception {
			String login = http("POST", "user/login", "email=" + email + "&pwd=" + EncryptUtil.SHA1(pwd), null);
			token = JsonParser.parseString(login).getAsJsonObject().get("token").getAsString();
			final Socket socket = new Socket("msg.cardapp.example", 8080);
			socket.getOutputStream().write(("{\"name\":\"subscribe\",\"args\":[\"" + email + "\",\"" + clientId + "\",\"" + token
					+ "\"]}\n").getBytes(StandardCharsets.UTF_8));
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						for (String line; (line = in.readLine()) != null;) {
							events.add(line);
						}
					} catch (Exception e) {
					}
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** The server's revision of asset "card" or "group". */
		public int rev(String asset) throws Exception {
			for (com.google.gson.JsonElement a : JsonParser.parseString(http("GET", "sync/check_update?token=" + token + "&asset_rev=c:0,g:0,i:0", null, null))
					.getAsJsonObject().getAsJsonArray("assets")) {
				if (asset.equals(a.getAsJsonObject().get("name").getAsString())) {
					return a.getAsJsonObject().get("rev").getAsInt();
				}
			}
			return -1;
		}

		/** Every card ("c") or group ("g") the server holds, tombstones too. */
		public JsonArray items(String asset) throws Exception {
			return JsonParser.parseString(http("GET", "sync/batch_update?token=" + token + "&asset=" + asset + "&client_revision=0", null, null))
					.getAsJsonArray();
		}

		public JsonObject card(String syncCid) throws Exception {
			for (com.google.gson.JsonElement e : items("c")) {
				if (syncCid.equals(e.getAsJsonObject().get("syncCid").getAsString())) {
					return e.getAsJsonObject();
				}
			}
			return null;
		}

		/** Commits one changed card (status 3 modified, 2 deleted) at the next revision, as the app does. */
		public String commit(JsonObject card, int status) throws Exception {
			int rev = rev("card");
			card.addProperty("syncStatus", status);
			card.addProperty("revisionNumber", rev + 1);
			JsonArray body = new JsonArray();
			body.add(card);
			return http("POST", "sync/batch_commit?token=" + token + "&asset=card&client_revision=" + rev + "&client_id=" + clientId, null,
					body.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** Uploads a picture as the app does: multipart part "file" named X.jpg, X_b.jpg or X_t.jpg. */
		public int upload(String fileName, byte[] data) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL("http://api.cardapp.example/sync/upload?token=" + token + "&client_id=" + clientId)
					.openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "multipart/form-data; boundary=peer");
			OutputStream out = c.getOutputStream();
			out.write(("--peer\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			out.write("\r\n--peer--\r\n".getBytes(StandardCharsets.UTF_8));
			out.close();
			return c.getResponseCode();
		}

		public byte[] download(String syncCid, String type) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL("http://api.cardapp.example/sync/download?token=" + token + "&sync_cid="
					+ syncCid + "&type=" + type).openConnection();
			return c.getResponseCode() == 200 ? read(c.getInputStream()) : null;
		}
	}
}

// Replacement for the socket.io Java client's SocketIO (io.socket, the old socket.io 0.9 client). It does
// not speak socket.io: it is a small client for the program's push server replacement over a plain TCP
// connection, with this line protocol:
//
//   Connection: TCP to the URL's host and port (http default 80); the URL's path is not used. No
//   handshake: the client counts as connected once TCP is up; closing the connection ends it.
//   Framing: each line (UTF-8, ending in \n) is one JSON object, both ways.
//   Event, both ways:   {"name":"subscribe","args":["a@b.c","android_1",""]}
//                       args is a JSON array (strings, numbers, booleans, null, objects, arrays).
//                       An event from the server may carry "id":N to ask for an acknowledgement;
//                       the client's ack(args...) answers {"ack":N,"args":[...]}.
//   Message, server to client: {"message":"text"} -> IOCallback.onMessage(String);
//                              {"json":{...}}     -> IOCallback.onMessage(JSONObject).
//   Lines that are none of these are logged and skipped.
//
// emit() never blocks: lines are queued and written by the connection's thread (emits before the
// connection is up are sent once it is). The IOCallback is called on the connection's reader thread.
package io.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

public class SocketIO {
	private static final String TAG = "SocketIO";
	private static final int CONNECT_TIMEOUT = 10000;

	private final URL url;
	private final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<String>();
	private IOCallback callback;
	private Connection connection;

	public SocketIO(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public synchronized void connect(IOCallback callback) {
		this.callback = callback;
		open();
	}

	/** Drops the current connection, if any, and connects again with the same callback. */
	public synchronized void reconnect() {
		if (connection != null) {
			connection.replaced = true;
			connection.close();
		}
		open();
	}

	public synchronized void disconnect() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	public void emit(String event, Object... args) {
		JSONObject line = new JSONObject();
		try {
			line.put("name", event);
			line.put("args", toArray(args));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		outbox.add(line.toString());
	}

	private void open() {
		if (callback == null) {
			return;
		}
		connection = new Connection(callback);
		connection.start();
	}

	private static JSONArray toArray(Object[] args) {
		JSONArray a = new JSONArray();
		if (args != null) {
			for (Object o : args) {
				a.put(o == null ? JSONObject.NULL : o);
			}
		}
		return a;
	}

	private class Connection extends Thread {
		private final IOCallback cb;
		private volatile Socket socket;
		private volatile boolean closed;
		private volatile boolean replaced; // closed by reconnect(): the SocketIO itself stays connected
		private Thread writer;

		Connection(IOCallback cb) {
			super("socketio-" + url.getHost());
			this.cb = cb;
		}

		void close() {
			closed = true;
			if (writer != null) {
				writer.interrupt();
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			final Socket s = new Socket();
			try {
				int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
				s.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT);
				socket = s;
				if (closed) {
					s.close();
					return;
				}
			} catch (IOException e) {
				if (!closed) {
					cb.onError(new SocketIOException("cannot connect to " + url, e));
				}
				return;
			}
			cb.onConnect();
			writer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						OutputStream out = s.getOutputStream();
						while (!closed) {
							String line = outbox.take();
							out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
							out.flush();
						}
					} catch (InterruptedException e) {
					} catch (IOException e) {
						close();
					}
				}
			}, getName() + "-out");
			writer.start();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					dispatch(line);
				}
			} catch (IOException e) {
				if (!closed) {
					cb.onError(new SocketIOException("connection to " + url + " failed", e));
				}
			}
			close();
			if (!replaced) {
				cb.onDisconnect();
			}
		}

		private void dispatch(String line) {
			try {
				final JSONObject o = new JSONObject(line);
				IOAcknowledge ack = new IOAcknowledge() {
					@Override
					public void ack(Object... args) {
						if (!o.has("id")) {
							return;
						}
						try {
							outbox.add(new JSONObject().put("ack", o.get("id")).put("args", toArray(args)).toString());
						} catch (JSONException e) {
							throw new IllegalArgumentException(e);
						}
					}
				};
				if (o.has("name")) {
					JSONArray a = o.optJSONArray("args");
					Object[] args = new Object[a == null ? 0 : a.length()];
					for (int k = 0; k < args.length; k++) {
						Object v = a.get(k);
						args[k] = v == JSONObject.NULL ? null : v;
					}
					cb.on(o.getString("name"), ack, args);
				} else if (o.has("message")) {
					cb.onMessage(o.getString("message"), ack);
				} else if (o.has("json")) {
					cb.onMessage(o.getJSONObject("json"), ack);
				} else {
					Log.w(TAG, "skipped line " + line);
				}
			} catch (JSONException e) {
				Log.w(TAG, "skipped line " + line);
			}
		}
	}
}

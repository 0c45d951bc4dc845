/*
 * Replacement for the program's push service (socket.io at msg.cardapp.example:8080). It speaks the line
 * protocol of the io.socket replacement in stubs/io/socket/SocketIO.java: one JSON object a line,
 * {"name":event,"args":[...]}. A device sends subscribe(email, clientId, token); the server then sends it
 * the events for that account that other devices (other client_id) cause: "u" after a commit of cards or
 * groups, "ui"(type, syncCid) after a picture upload.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Push {

	private static class Subscriber {
		final Accounts.Account account;
		final String clientId;
		final Socket socket;

		Subscriber(Accounts.Account account, String clientId, Socket socket) {
			this.account = account;
			this.clientId = clientId;
			this.socket = socket;
		}
	}

	private static final List<Subscriber> sSubscribers = new ArrayList<Subscriber>();

	static void start(int port) throws IOException {
		final ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress("127.0.0.1", port));
		daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = listener.accept();
						daemon(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						});
					}
				} catch (IOException e) {
					System.out.println("push: " + e);
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "push");
		t.setDaemon(true);
		t.start();
	}

	private static void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				JsonObject o = JsonParser.parseString(line).getAsJsonObject();
				JsonArray args = o.has("args") ? o.getAsJsonArray("args") : new JsonArray();
				if (o.has("name") && "subscribe".equals(o.get("name").getAsString()) && args.size() == 3) {
					Accounts.Account a = Accounts.byToken(args.get(2).isJsonNull() ? null : args.get(2).getAsString());
					if (a != null && a.email.equalsIgnoreCase(args.get(0).getAsString())) {
						synchronized (sSubscribers) {
							sSubscribers.add(new Subscriber(a, args.get(1).getAsString(), socket));
						}
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("push: " + e);
		} finally {
			drop(socket);
		}
	}

	private static void drop(Socket socket) {
		synchronized (sSubscribers) {
			for (int i = sSubscribers.size() - 1; i >= 0; i--) {
				if (sSubscribers.get(i).socket == socket) {
					sSubscribers.remove(i);
				}
			}
		}
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** Sends event(args) to the account's subscribers other than the device exceptClientId. */
	static void send(Accounts.Account account, String exceptClientId, String event, Object... args) {
		JsonObject line = new JsonObject();
		line.addProperty("name", event);
		JsonArray a = new JsonArray();
		for (Object arg : args) {
			a.add(String.valueOf(arg));
		}
		line.add("args", a);
		byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
		List<Subscriber> to = new ArrayList<Subscriber>();
		synchronized (sSubscribers) {
			for (Subscriber s : sSubscribers) {
				if (s.account == account && !s.clientId.equals(exceptClientId)) {
					to.add(s);
				}
			}
		}
		for (Subscriber s : to) {
			try {
				synchronized (s.socket) {
					OutputStream out = s.socket.getOutputStream();
					out.write(data);
					out.flush();
				}
			} catch (IOException e) {
				drop(s.socket);
			}
		}
	}
}

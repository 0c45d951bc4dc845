/*
 * Replacement for the program's own servers (api., i., ci.cardapp.example, payserver.example and the
 * activation server on port 80; the push service msg.cardapp.example:8080), which can't be had. The JVM
 * setting -Djdk.net.hosts.file=stubs/server/hosts points those names at this machine. Each area registers
 * its routes (host + path prefix) here; the data it keeps is really stored, in memory, for the process.
 * Manual run: see README ("Server replacement").
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {

	private static Server sServer;

	private final HttpServer mHttp;
	private final Map<String, HttpHandler> mRoutes = new LinkedHashMap<String, HttpHandler>();

	/** Starts the replacement once per process (port 80); later calls return the running one. */
	public static synchronized Server start() throws IOException {
		if (sServer == null) {
			sServer = new Server(80);
			Accounts.register(sServer);
			Sync.register(sServer);
			Licence.register(sServer);
			Pay.register(sServer);
			Profiles.register(sServer);
			Push.start(8080);
		}
		return sServer;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("server replacement listening on 80, push service on 8080");
	}

	private Server(int port) throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mHttp.setExecutor(Executors.newCachedThreadPool());
		mHttp.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		mHttp.start();
	}

	/** Routes requests whose Host is host and whose path starts with pathPrefix to handler. */
	public synchronized void route(String host, String pathPrefix, HttpHandler handler) {
		mRoutes.put(host + pathPrefix, handler);
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host != null && host.indexOf(':') > 0) {
			host = host.substring(0, host.indexOf(':'));
		}
		String key = host + exchange.getRequestURI().getPath();
		HttpHandler handler = null;
		int best = -1;
		synchronized (this) {
			for (Map.Entry<String, HttpHandler> e : mRoutes.entrySet()) {
				if (key.startsWith(e.getKey()) && e.getKey().length() > best) {
					handler = e.getValue();
					best = e.getKey().length();
				}
			}
		}
		try {
			if (handler == null) {
				send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
			} else {
				handler.handle(exchange);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** The query parameters, and for a form post the body's too. */
	public static Map<String, String> params(HttpExchange exchange, byte[] body) {
		Map<String, String> map = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), map);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body != null && type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.UTF_8), map);
		}
		return map;
	}

	private static void parse(String query, Map<String, String> map) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}
}

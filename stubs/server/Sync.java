/*
 * Replacement for the program's sync server (http://api.cardapp.example/sync/...). Per account it keeps,
 * in memory, the cards and groups as the app sends them (opaque JSON by syncCid / syncGid; a deleted one
 * stays as a tombstone with syncStatus 2 so other devices learn of it), the card and group revisions
 * (the highest revisionNumber committed), and the pictures by (syncCid, type f/b/t). A commit whose
 * client_revision is not the current revision is refused with 409. After a commit the user's other
 * devices get push event "u", after a picture upload "ui"(type, syncCid) (see Push).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sync implements HttpHandler {

	/** One account's data. */
	static class Store {
		final Map<String, JsonObject> cards = new HashMap<String, JsonObject>();
		final Map<String, JsonObject> groups = new HashMap<String, JsonObject>();
		final Map<String, byte[]> images = new HashMap<String, byte[]>(); // key "syncCid/type"
		int cardRev, groupRev, imageRev;
	}

	private static final Map<Accounts.Account, Store> sStores = new HashMap<Accounts.Account, Store>();

	static void register(Server server) {
		server.route("api.cardapp.example", "/sync/", new Sync());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath().substring("/sync/".length());
		byte[] body = Server.body(ex);
		Map<String, String> p = Server.params(ex, body);
		Accounts.Account account = Accounts.byToken(p.get("token"));
		if (account == null) {
			Server.sendJson(ex, 401, "\"not logged in\"");
			return;
		}
		String[] push = null;
		synchronized (sStores) {
			Store s = sStores.get(account);
			if (s == null) {
				s = new Store();
				sStores.put(account, s);
			}
			boolean cards = "c".equals(p.get("asset")) || "batch_commit".equals(op);
			Map<String, JsonObject> items = cards ? s.cards : s.groups;
			if ("check_update".equals(op)) {
				Server.sendJson(ex, 200, String.format("{\"assets\":[{\"name\":\"card\",\"rev\":%d},"
						+ "{\"name\":\"group\",\"rev\":%d},{\"name\":\"image\",\"rev\":%d}]}", s.cardRev, s.groupRev, s.imageRev));
			} else if ("batch_update".equals(op)) {
				int since = Integer.parseInt(p.get("client_revision"));
				List<JsonObject> list = new ArrayList<JsonObject>();
				for (JsonObject o : items.values()) {
					if (rev(o) > since) {
						list.add(o);
					}
				}
				Collections.sort(list, new Comparator<JsonObject>() {
					@Override
					public int compare(JsonObject a, JsonObject b) {
						return rev(a) - rev(b);
					}
				});
				JsonArray out = new JsonArray();
				for (JsonObject o : list) {
					out.add(o);
				}
				Server.sendJson(ex, 200, out.toString());
			} else if ("batch_commit".equals(op) || "batch_commit_group".equals(op)) {
				int rev = cards ? s.cardRev : s.groupRev;
				if (!String.valueOf(rev).equals(p.get("client_revision"))) {
					Server.sendJson(ex, 409, "\"client revision " + p.get("client_revision") + " is not " + rev + "\"");
				} else {
					for (JsonElement e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
						JsonObject o = e.getAsJsonObject();
						items.put(o.get(cards ? "syncCid" : "syncGid").getAsString(), o);
						rev = Math.max(rev, rev(o));
					}
					if (cards) {
						s.cardRev = rev;
					} else {
						s.groupRev = rev;
					}
					push = new String[] { "u" };
					Server.sendJson(ex, 200, "\"ok\"");
				}
			} else if ("upload".equals(op)) {
				String[] file = filePart(ex, body);
				Matcher m = Pattern.compile("(.+?)(_[bt])?\\.jpg").matcher(file == null ? "" : file[0]);
				if (!m.matches()) {
					Server.sendJson(ex, 400, "\"no picture\"");
				} else {
					String type = m.group(2) == null ? "f" : m.group(2).substring(1);
					s.images.put(m.group(1) + "/" + type, file[1].getBytes(StandardCharsets.ISO_8859_1));
					s.imageRev++;
					push = new String[] { "ui", type, m.group(1) };
					Server.sendJson(ex, 200, "\"" + m.group(1) + "\"");
				}
			} else if ("download".equals(op)) {
				String type = p.get("type") == null ? "f" : p.get("type");
				byte[] image = s.images.get(p.get("sync_cid") + "/" + type);
				if (image == null) {
					Server.sendJson(ex, 404, "\"no picture\"");
				} else {
					Server.send(ex, 200, "image/jpeg", image);
				}
			} else {
				Server.sendJson(ex, 404, "\"no such endpoint\"");
			}
		}
		if (push != null) {
			Object[] args = new Object[push.length - 1];
			System.arraycopy(push, 1, args, 0, args.length);
			Push.send(account, p.get("client_id"), push[0], args);
		}
	}

	private static int rev(JsonObject o) {
		JsonElement r = o.get("revisionNumber");
		return r == null || r.isJsonNull() ? 0 : r.getAsInt();
	}

	/** The multipart part named "file": its file name and its bytes (as ISO-8859-1 text), or null. */
	private static String[] filePart(HttpExchange ex, byte[] body) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (m.find() && part.endsWith("\r\n")) {
				return new String[] { m.group(1), part.substring(head + 4, part.length() - 2) };
			}
		}
		return null;
	}
}

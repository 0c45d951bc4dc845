/*
 * Replacement for the program's e-card server (http://i.cardapp.example/profile/...: getInfo, updateInfo,
 * upload, search, getOtherInfo) and its portrait host (http://ci.cardapp.example/head/<name>.jpg). Each
 * account has at most one e-card (the UserProfile JSON as the app sends it, with a stable int _id, the
 * account's uuid as account_uid and the name of its latest portrait as head); e-cards and portraits are
 * kept in memory. A search answers pages of others' e-cards, newest _id first.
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
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Profiles implements HttpHandler {

	/** E-cards a search answers at once. */
	static final int PAGE = 10;

	private static final Map<Accounts.Account, JsonObject> sByAccount = new HashMap<Accounts.Account, JsonObject>();
	private static final TreeMap<Integer, JsonObject> sById = new TreeMap<Integer, JsonObject>();
	private static final Map<String, byte[]> sHeads = new HashMap<String, byte[]>(); // by "<head>.jpg"
	private static int sLastId, sLastHead;

	static void register(Server server) {
		Profiles profiles = new Profiles();
		server.route("i.cardapp.example", "/profile/", profiles);
		server.route("ci.cardapp.example", "/head/", profiles);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = Server.body(ex);
		synchronized (Profiles.class) {
			if (path.startsWith("/head/")) { // GET, or POST with an empty body
				byte[] jpeg = sHeads.get(path.substring("/head/".length()));
				if (jpeg == null) {
					Server.sendJson(ex, 404, "\"no such portrait\"");
				} else {
					Server.send(ex, 200, "image/jpeg", jpeg);
				}
				return;
			}
			Map<String, String> p = Server.params(ex, null);
			Accounts.Account account = Accounts.byToken(p.get("token"));
			if (account == null) {
				Server.sendJson(ex, 401, "\"not logged in\"");
				return;
			}
			JsonObject own = sByAccount.get(account);
			String op = path.substring("/profile/".length());
			if ("getInfo".equals(op)) {
				Server.sendJson(ex, 200, own == null ? "null" : own.toString());
			} else if ("updateInfo".equals(op)) {
				JsonObject card = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				// the custom rows are kept in mCustomContentJson/mCustomLinkJson; the app adds them to its lists itself
				card.remove("customContentList");
				card.remove("customLinkList");
				int id = own == null ? ++sLastId : own.get("_id").getAsInt();
				card.addProperty("_id", id);
				card.addProperty("account_uid", account.uuid);
				card.remove("head");
				if (own != null && own.has("head")) {
					card.add("head", own.get("head"));
				}
				sByAccount.put(account, card);
				sById.put(id, card);
				Server.sendJson(ex, 200, "\"ok\"");
			} else if ("upload".equals(op)) {
				byte[] jpeg = filePart(ex, body);
				if (own == null || jpeg == null) {
					Server.sendJson(ex, own == null ? 404 : 400, "\"no e-card or no file\"");
					return;
				}
				if (own.has("head")) {
					sHeads.remove(own.get("head").getAsString() + ".jpg");
				}
				String head = own.get("_id").getAsInt() + "_" + ++sLastHead;
				sHeads.put(head + ".jpg", jpeg);
				own.addProperty("head", head);
				Server.sendJson(ex, 200, "\"ok\"");
			} else if ("search".equals(op)) {
				JsonObject filter = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				int maxId = filter.has("maxId") ? filter.get("maxId").getAsInt() : 0;
				JsonArray page = new JsonArray();
				for (JsonObject card : (maxId > 0 ? sById.headMap(maxId, false) : sById).descendingMap().values()) {
					if (page.size() < PAGE && card != own && matches(card, filter)) {
						page.add(card);
					}
				}
				Server.sendJson(ex, 200, page.toString());
			} else if ("getOtherInfo".equals(op)) {
				JsonObject card = p.get("id") == null || !p.get("id").matches("\\d+") ? null : sById.get(Integer.valueOf(p.get("id")));
				Server.sendJson(ex, card == null ? 404 : 200, card == null ? "\"no such e-card\"" : card.toString());
			} else {
				Server.sendJson(ex, 404, "\"no such endpoint\"");
			}
		}
	}

	/**
	 * nearby: the same location, workmate: the same company, schoolmate: the same school (each only when
	 * given); searchString: found in the name, company, title, location or school (ignoring case).
	 */
	private static boolean matches(JsonObject card, JsonObject filter) {
		String[][] same = { { "nearby", "location" }, { "workmate", "company" }, { "schoolmate", "school" } };
		for (String[] s : same) {
			String want = text(filter, s[0]);
			if (want.length() > 0 && !want.equalsIgnoreCase(text(card, s[1]))) {
				return false;
			}
		}
		String words = text(filter, "searchString").toLowerCase();
		if (words.length() == 0) {
			return true;
		}
		for (String field : new String[] { "name", "company", "title", "location", "school" }) {
			if (text(card, field).toLowerCase().contains(words)) {
				return true;
			}
		}
		return false;
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
	}

	/** The bytes of the multipart part named "file", or null. */
	private static byte[] filePart(HttpExchange ex, byte[] body) {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!b.find()) {
			return null;
		}
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"file\"") && part.endsWith("\r\n")) {
				return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}
}

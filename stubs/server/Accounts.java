/*
 * Replacement for the program's account server (http://api.cardapp.example/user/...): register, login,
 * verification and password mails, password change. Accounts and tokens are kept in memory; mails are
 * not sent but kept in MAILS (and printed), each with the link the user would open.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Accounts implements HttpHandler {

	public static class Account {
		public final String email;
		public final String uuid = UUID.randomUUID().toString();
		public String pwd; // lowercase hex SHA-1, as the app sends it
		public boolean verified;
		public int paymentStatus; // 1 = paid account

		Account(String email, String pwd) {
			this.email = email;
			this.pwd = pwd;
		}
	}

	/** A mail the server "sent": to, subject, link. */
	public static final List<String[]> MAILS = Collections.synchronizedList(new ArrayList<String[]>());

	private static final Map<String, Account> sByEmail = new HashMap<String, Account>();
	private static final Map<String, Account> sByToken = new HashMap<String, Account>();
	private static final Map<String, Account> sByCode = new HashMap<String, Account>();

	static void register(Server server) {
		server.route("api.cardapp.example", "/user/", new Accounts());
	}

	/** The account a token was issued to, or null. */
	public static synchronized Account byToken(String token) {
		return token == null ? null : sByToken.get(token);
	}

	public static synchronized Account byEmail(String email) {
		return email == null ? null : sByEmail.get(email.toLowerCase());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath().substring("/user/".length());
		Map<String, String> p = Server.params(ex, Server.body(ex));
		synchronized (Accounts.class) {
			Account a = byEmail(p.get("email"));
			if ("register".equals(op)) {
				String email = p.get("email");
				if (email == null || email.indexOf('@') < 1 || p.get("pwd") == null) {
					Server.sendJson(ex, 400, "\"bad request\"");
				} else if (a != null) {
					Server.sendJson(ex, 409, "\"email used\"");
				} else {
					a = new Account(email, p.get("pwd").toLowerCase());
					sByEmail.put(email.toLowerCase(), a);
					mail(a, "activate your account", "user/verify");
					Server.sendJson(ex, 200, loginAnswer(a));
				}
			} else if ("login".equals(op)) {
				if (a == null || p.get("pwd") == null || !a.pwd.equalsIgnoreCase(p.get("pwd"))) {
					Server.sendJson(ex, 401, "\"wrong email or password\"");
				} else {
					Server.sendJson(ex, 200, loginAnswer(a));
				}
			} else if ("send_verify_email".equals(op) || "forget_pwd".equals(op)) {
				if (a == null) {
					Server.sendJson(ex, 404, "\"not registered\"");
				} else {
					if (op.startsWith("send")) {
						mail(a, "activate your account", "user/verify");
					} else {
						mail(a, "reset your password", "user/new_pwd");
					}
					Server.sendJson(ex, 200, "\"ok\"");
				}
			} else if ("verify".equals(op) || "new_pwd".equals(op)) {
				// the links in the mails: verify?code=C, new_pwd?code=C&pwd=<new password>
				a = sByCode.remove(p.get("code"));
				if (a == null || ("new_pwd".equals(op) && p.get("pwd") == null)) {
					Server.sendJson(ex, 404, "\"no such code\"");
				} else {
					a.verified = true;
					if ("new_pwd".equals(op)) {
						a.pwd = sha1(p.get("pwd"));
					}
					Server.sendJson(ex, 200, "\"ok\"");
				}
			} else if ("reset_pwd".equals(op)) {
				a = sByToken.get(p.get("token"));
				if (a == null) {
					Server.sendJson(ex, 401, "\"not logged in\"");
				} else if (p.get("new_pwd") == null || !a.pwd.equalsIgnoreCase(p.get("old_pwd"))) {
					Server.sendJson(ex, 403, "\"wrong password\"");
				} else {
					a.pwd = p.get("new_pwd").toLowerCase();
					Server.sendJson(ex, 200, "\"ok\"");
				}
			} else {
				Server.sendJson(ex, 404, "\"no such endpoint\"");
			}
		}
	}

	private static String loginAnswer(Account a) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sByToken.put(token, a);
		return String.format("{\"uuid\":\"%s\",\"token\":\"%s\",\"payment_status\":%d,\"status\":%d}", a.uuid, token,
				a.paymentStatus, a.verified ? 1 : 0);
	}

	private static void mail(Account a, String subject, String path) {
		String code = UUID.randomUUID().toString();
		sByCode.put(code, a);
		String link = "http://api.cardapp.example/" + path + "?code=" + code;
		MAILS.add(new String[] { a.email, subject, link });
		System.out.println("server: mail to " + a.email + ": " + subject + " " + link);
	}

	static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for the program's pay server (http://payserver.example/wap/pay/). trade.php makes an Alipay
 * order for a device and answers it as KokPay.Trade {"sign","content"}; the orders are kept in ORDERS,
 * all unpaid. No payment is ever confirmed: the payment notices (callback.php from the app,
 * callback_url.php from Alipay) are refused, so an order stays unpaid.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Pay implements HttpHandler {

	public static class Order {
		public final String tradeNo;
		public final String deviceId;
		public final String channel;
		public boolean paid;

		Order(String tradeNo, String deviceId, String channel) {
			this.tradeNo = tradeNo;
			this.deviceId = deviceId;
			this.channel = channel;
		}
	}

	/** The orders made, by trade number. */
	public static final Map<String, Order> ORDERS = Collections.synchronizedMap(new LinkedHashMap<String, Order>());

	static void register(Server server) {
		server.route("payserver.example", "/wap/pay/", new Pay());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String op = ex.getRequestURI().getPath().substring("/wap/pay/".length());
		Map<String, String> p = Server.params(ex, Server.body(ex));
		if (op.equals("trade.php")) {
			String deviceId = p.get("deviceId");
			if (deviceId == null || deviceId.isEmpty()) {
				Server.sendJson(ex, 400, "{\"error\":\"deviceId missing\"}");
				return;
			}
			Order order = new Order("CS" + System.currentTimeMillis() + ORDERS.size(), deviceId, p.get("umengChannel"));
			ORDERS.put(order.tradeNo, order);
			String content = "out_trade_no=\"" + order.tradeNo + "\"&subject=\"Card Scanner\"&body=\"device "
					+ deviceId + "\"&total_fee=\"6.00\"&notify_url=\"http://payserver.example/wap/pay/callback_url.php\"";
			Server.sendJson(ex, 200, "{\"sign\":\"" + digest(content) + "\",\"content\":\"" + content.replace("\"", "\\\"") + "\"}");
		} else if (op.equals("callback.php") || op.equals("callback_url.php")) {
			Server.send(ex, 403, "text/plain", "fail".getBytes(StandardCharsets.UTF_8));
		} else {
			Server.send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Stands in for the RSA signature (there is no merchant key): a digest of the order. */
	private static String digest(String content) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(d);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for the program's licence server: device activation and account binding, the URLs of
 * R.string.activate_url_device / activate_url_email (http://api.cardapp.example/activate/device?id=,
 * /activate/account?id=&email=). It always refuses: every request is answered 403 and nothing is
 * activated or bound. The requests it was sent are kept in REQUESTS ("METHOD path?query").
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Licence implements HttpHandler {

	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

	static void register(Server server) {
		server.route("api.cardapp.example", "/activate/", new Licence());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Server.body(ex);
		REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestURI());
		Server.sendJson(ex, 403, "{\"error\":\"activation refused\"}");
	}
}

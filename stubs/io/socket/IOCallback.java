// Replacement for the socket.io Java client's IOCallback (io.socket): what the connection delivers.
// Calls arrive on the connection's own thread. Line protocol: see SocketIO.
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void onDisconnect();

	void onConnect();

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	void on(String event, IOAcknowledge ack, Object... args);

	void onError(SocketIOException socketIOException);
}

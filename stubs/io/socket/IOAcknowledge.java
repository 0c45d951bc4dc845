// Replacement for the socket.io Java client's IOAcknowledge (io.socket): answers an event the server
// asked to have acknowledged. Line protocol: see SocketIO.
package io.socket;

public interface IOAcknowledge {
	void ack(Object... args);
}

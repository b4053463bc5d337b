/*
 * Starts a local JDK HTTP server on a free port and sends one GET through the relay transport with
 * an Authorization header. It then checks that the server received exactly that header value.
 */
package solvedex.relayapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovia.io.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpUtilsForGCRelayTransportTest {

	@Test
	void trackRequestsSendTheConnectionHeaders() throws Exception {
		List<String> received = new ArrayList<>();
		// Port 0 lets the system pick any free port, and a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track", exchange -> {
			received.add(exchange.getRequestHeaders().getFirst("Authorization"));
			// A length of -1 sends headers only, with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			HttpUtilsForGCRelayTransport transport = new HttpUtilsForGCRelayTransport();
			transport.init(null, new HttpUtils());
			transport.get(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/track", null, Map.of("Authorization", "Bearer k1")).in.close();
			assertEquals(List.of("Bearer k1"), received);
		} finally {
			// Stopping in finally frees the port even when the assertion fails.
			server.stop(0);
		}
	}
}

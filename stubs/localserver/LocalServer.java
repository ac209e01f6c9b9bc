package localserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in servers' base: an HTTP server on 127.0.0.1 (port 0 = any free port) that answers each GET with
 * handle(path, query parameters); null is 404. The query is split as the app writes it, without decoding.
 */
public abstract class LocalServer {

	private final HttpServer server;

	protected LocalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						params.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			String reply = handle(exchange.getRequestURI().getPath(), params);
			byte[] body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The address to give the app's setting, e.g. http://127.0.0.1:41234 */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected abstract String handle(String path, Map<String, String> params);
}

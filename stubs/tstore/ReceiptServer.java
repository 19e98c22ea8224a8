// Stand-in for T store's receipt server (a billing service, not rebuilt): an HTTP server on 127.0.0.1
// that answers each POSTed receipt with VerifyReceipt JSON, refused unless a test's own call sets answer.
package tstore;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReceiptServer {

	public volatile String answer = "{\"status\":9,\"detail\":\"1000\"}";
	private final HttpServer server;

	public ReceiptServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/digitalsignconfirm.iap";
	}

	public void stop() {
		server.stop(0);
	}
}

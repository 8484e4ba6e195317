// Stand-in for the vendor's licence and version servers, for machines that cannot reach them.
// Run: java stubs/VendorServer.java PORT VERSION
// GET /app/version.php answers VERSION, the newest version it publishes; GET /license.dat is
// always refused with 403, so it never serves a licence; anything else is 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VendorServer {

	public static void main(String[] args) throws IOException {
		final byte[] version = args[1].getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/app/version.php")) {
				exchange.sendResponseHeaders(200, version.length);
				OutputStream out = exchange.getResponseBody();
				out.write(version);
				out.close();
			} else {
				exchange.sendResponseHeaders(path.equals("/license.dat") ? 403 : 404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("VendorServer on 127.0.0.1:" + args[0] + " publishes version " + args[1]);
	}
}

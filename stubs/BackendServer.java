/*
 * Stand-in for the IAWS application servers and the ML sync servers that the redirector forwards
 * to; it is not one of them. Start one on each configured port: java stubs/BackendServer.java PORT
 * It listens on 127.0.0.1:PORT and answers every request with 200 and a text body naming its
 * port, the method, the path with its query, the Cookie and ml-client-id headers it got and the
 * request body it read. A request without a JSESSIONID cookie gets a new one, with Path=/.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class BackendServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		SecureRandom random = new SecureRandom();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String text = "port: " + port + "\nmethod: " + exchange.getRequestMethod()
					+ "\npath: " + exchange.getRequestURI()
					+ "\ncookie: " + cookie
					+ "\nml-client-id: " + exchange.getRequestHeaders().getFirst("ml-client-id")
					+ "\nbody: " + body + "\n";
			if (cookie == null || !cookie.contains("JSESSIONID="))
				exchange.getResponseHeaders().add("Set-Cookie",
						"JSESSIONID=" + Long.toHexString(random.nextLong() >>> 1) + "; Path=/");
			byte[] out = text.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.out.println("BackendServer stand-in listening on 127.0.0.1:" + port);
	}
}

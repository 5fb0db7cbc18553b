/*
 * Starts the redirector webapp in an embedded Jetty server on a free port, with a config file
 * written per test, and drives it over HTTP against echo backends that run as separate java
 * processes or as in-process JDK HttpServers. Each test first starts its backends, then calls
 * startRedirector with text built by config, then sends requests through open, get and body and
 * reads the backend's echoed port with portOf. Backend processes and the Jetty server are kept in
 * fields so that stopAll can end them after every test.
 */
package welredex.redirector;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/*
 * Deploys src/main/webapp as web.xml describes it, with ConfigFile pointed at a config file that
 * each test writes, and starts the stand-in backends (stubs/BackendServer.java) on free loopback
 * ports.
 */
public class IawsRedirectorTest {
	/**
	 * Holds the config file and the override descriptor of each test and deletes them after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every process started by backend, so stopAll can destroy it even when a test fails first.
	 */
	private final List<Process> backends = new ArrayList<>();
	private Server server;
	private int port;

	/**
	 * Backends built with HttpServer inside a test are not in this list; those tests stop them in
	 * their own finally block.
	 */
	@After
	public void stopAll() throws Exception {
		for (Process p : backends)
			p.destroy();
		if (server != null)
			server.stop();
	}

	/**
	 * Binding port 0 lets the OS choose a free port, which is read and then released by closing
	 * the socket, so a backend can bind it afterwards.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Runs the java launcher of the current JVM on the source file, so no build step is needed;
	 * error output is merged so it cannot fill an unread pipe.
	 */
	private Process backend(int backendPort) throws IOException {
		Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(),
				"stubs/BackendServer.java", String.valueOf(backendPort)).redirectErrorStream(true).start();
		backends.add(p);
		// the stand-in prints one line once it listens
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		return p;
	}

	/**
	 * Waiting for exit makes sure the port refuses connections before the test's next request.
	 */
	private static void kill(Process p) throws InterruptedException {
		p.destroy();
		p.waitFor();
	}

	private void startRedirector(String config) throws Exception {
		File configFile = tmp.newFile();
		Files.writeString(configFile.toPath(), config);
		deploy(configFile);
	}

	/**
	 * The override descriptor sets the ConfigFile init-param of the servlet named iawsRedirector
	 * on top of src/main/webapp's web.xml; without the unavailable-on-startup flag a failing
	 * servlet init would not make server.start throw, and
	 * startFailsWithoutConfigFileParameterOrReadableFile depends on that throw.
	 */
	private void deploy(File configFile) throws Exception {
		File override = tmp.newFile();
		Files.writeString(override.toPath(), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
				+ "<servlet><servlet-name>iawsRedirector</servlet-name><init-param><param-name>ConfigFile</param-name>"
				+ "<param-value>" + configFile + "</param-value></init-param></servlet></web-app>");
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setOverrideDescriptor(override.getPath());
		webapp.setThrowUnavailableOnStartupException(true);
		start(webapp);
	}

	/**
	 * Stopping the previous server lets one test deploy twice; Server(0) takes a free port, which
	 * is known only after start.
	 */
	private void start(org.eclipse.jetty.server.Handler handler) throws Exception {
		if (server != null)
			server.stop();
		server = new Server(0);
		server.setHandler(handler);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Headers come as name, value pairs, so an odd count throws on the missing value; the read
	 * timeout turns a hung reply into a failure instead of a stuck test.
	 */
	private HttpURLConnection open(String path, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setReadTimeout(10000);
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	private static String body(HttpURLConnection c) throws IOException {
		// For codes of 400 and above getInputStream throws, so the error stream carries the body
		// instead.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private String get(String path, String... headers) throws IOException {
		return body(open(path, headers));
	}

	/**
	 * Jetty wraps the servlet's init failure, so the expected message is searched in the whole
	 * cause chain rather than only in the top exception.
	 */
	private static String rootCauseMessages(Throwable t) {
		StringBuilder sb = new StringBuilder();
		for (; t != null; t = t.getCause())
			sb.append(t).append('\n');
		return sb.toString();
	}

	/**
	 * Tests pass SLEEP 600 to keep the ping thread out of the way and 1 to let it act quickly;
	 * ML_CLIENT_TIMEOUT 1 is followed by a wait of over two seconds.
	 */
	private static String config(int logLevel, int sleep, int mlTimeout, String routes) {
		return "REDIRECTOR_HOST=localhost\nREDIRECTOR_PORT=8080\nSLEEP=" + sleep + "\nML_CLIENT_TIMEOUT=" + mlTimeout
				+ "\nLOG_LEVEL=" + logLevel + "\n" + routes;
	}

	private static String portOf(String body) {
		Matcher m = Pattern.compile("port: (\\d+)").matcher(body);
		// The assertion shows the whole body when the reply did not come from an echo backend.
		assertTrue(body, m.find());
		return m.group(1);
	}

	@Test
	public void startFailsWithoutConfigFileParameterOrReadableFile() throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(iawsRedirector.class, "/*").setInitOrder(1);
		try {
			start(context);
			fail("started without ConfigFile");
		} catch (Exception e) {
			// First case: a bare servlet with no init-param at all.
			assertTrue(rootCauseMessages(e), rootCauseMessages(e).contains("ConfigFile parameter MUST be provided"));
		}
		try {
			deploy(new File(tmp.getRoot(), "no-such.config"));
			fail("started with an unreadable config file");
		} catch (Exception e) {
			assertTrue(rootCauseMessages(e), rootCauseMessages(e).contains("Failed to read config file"));
		}
	}

	@Test
	public void iawsGoesRoundRobinAndTagsTheSessionCookieWithTheAlias() throws Exception {
		int a = freePort(), b = freePort();
		backend(a);
		backend(b);
		startRedirector(config(1, 10, 600, "IAWS=localhost:" + a + "\nIAWS=localhost:" + b + "\n"));
		// The backend sends Path=/ and no alias, so this pattern checks that the redirector
		// appended @alias to the id and changed the path to /iaws.
		Pattern cookie = Pattern.compile("JSESSIONID=\\w+@(\\d+);\\s*Path=/iaws");
		List<String> ports = new ArrayList<>();
		List<String> aliases = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			HttpURLConnection c = open("/iaws/app/page?x=" + i);
			String body = body(c);
			// The /iaws prefix is removed before forwarding while the rest of the path and the
			// query are kept.
			assertTrue(body, body.contains("path: /app/page?x=" + i));
			ports.add(portOf(body));
			Matcher m = cookie.matcher(c.getHeaderField("Set-Cookie"));
			assertTrue(c.getHeaderField("Set-Cookie"), m.find());
			aliases.add(m.group(1));
		}
		// Two fresh requests without a cookie go to a and then b, in config order.
		assertEquals(List.of(String.valueOf(a), String.valueOf(b)), ports);
		assertNotEquals(aliases.get(0), aliases.get(1));
	}

	@Test
	public void chunkedOrBodilessReplyEndsAndEveryCookieReachesTheClient() throws Exception {
		HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Length 0 in sendResponseHeaders makes the JDK server send a chunked body and -1 sends
		// none, so the redirector must find the end of the reply without Content-Length or
		// connection close.
		backend.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=abc; Path=/");
			exchange.getResponseHeaders().add("Set-Cookie", "theme=dark; Path=/");
			// a chunked body, or none at all for HEAD; the connection is kept alive
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(200, head ? -1 : 0);
			if (!head)
				exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		backend.start();
		try {
			startRedirector(config(1, 10, 600, "IAWS=localhost:" + backend.getAddress().getPort() + "\n"));
			HttpURLConnection c = open("/iaws/app");
			assertEquals("hello", body(c));
			// Both Set-Cookie headers are joined by the list's toString as "[x, y]", which is why
			// the second pattern accepts either the opening bracket or a comma before theme.
			String cookies = c.getHeaderFields().get("Set-Cookie").toString();
			assertTrue(cookies, Pattern.compile("JSESSIONID=abc@\\d+;Path=/iaws").matcher(cookies).find());
			assertTrue(cookies, Pattern.compile("[\\[,]\\s*theme=dark;Path=/iaws").matcher(cookies).find());
			HttpURLConnection head = open("/iaws/app");
			// The 10-second read timeout from open makes a HEAD reply that never ends fail here.
			head.setRequestMethod("HEAD");
			assertEquals(200, head.getResponseCode());
		} finally {
			backend.stop(0);
		}
	}

	@Test
	public void sessionAliasInCookieOrUrlIsSticky() throws Exception {
		int a = freePort(), b = freePort();
		backend(a);
		backend(b);
		startRedirector(config(1, 10, 600, "IAWS=localhost:" + a + "\nIAWS=localhost:" + b + "\n"));
		HttpURLConnection first = open("/iaws/app");
		assertEquals(String.valueOf(a), portOf(body(first)));
		Matcher m = Pattern.compile("JSESSIONID=(\\w+@\\d+)").matcher(first.getHeaderField("Set-Cookie"));
		assertTrue(m.find());
		String session = m.group(1);
		// The backend must see the bare id, without the @alias the client sent.
		String id = session.substring(0, session.indexOf('@'));
		for (int i = 0; i < 2; i++) {
			String body = get("/iaws/app", "Cookie", "JSESSIONID=" + session);
			assertEquals(String.valueOf(a), portOf(body));
			assertTrue(body, body.contains("JSESSIONID=" + id + "\n"));
		}
		// The alias is also taken from a ;jsessionid= path parameter when there is no cookie.
		assertEquals(String.valueOf(a), portOf(get("/iaws/app;jsessionid=" + session)));
		String both = get("/iaws/app", "Cookie", "JSESSIONID=" + session + "; other=1");
		// Only the alias is removed; other cookies on the same header pass through unchanged.
		assertTrue(both, both.contains("cookie: JSESSIONID=" + id + "; other=1\n"));
		// an alias that no server has falls back to round robin, which stands at b
		assertEquals(String.valueOf(b), portOf(get("/iaws/app", "Cookie", "JSESSIONID=abc@0")));
	}

	@Test
	public void mlClientStaysWithItsServerUntilTimeout() throws Exception {
		int m1 = freePort(), m2 = freePort();
		backend(m1);
		backend(m2);
		// Round robin over the ML routes: a goes to m1, b to m2, and b's repeat stays on m2
		// because its server was remembered.
		startRedirector(config(1, 10, 1, "ML1=localhost:" + m1 + "\nML2=localhost:" + m2 + "\n"));
		assertEquals(String.valueOf(m1), portOf(get("/ml/sync", "ml-client-id", "a")));
		String body = get("/ml/sync", "ml-client-id", "b");
		assertEquals(String.valueOf(m2), portOf(body));
		assertTrue(body, body.contains("ml-client-id: b"));
		assertEquals(String.valueOf(m2), portOf(get("/ml/sync", "ml-client-id", "b")));
		Thread.sleep(2100);
		// After the one-second timeout b's entry has expired, so b is placed anew, and the next
		// server in turn is m1.
		assertEquals(String.valueOf(m1), portOf(get("/ml/sync", "ml-client-id", "b")));
		// without ml-client-id nothing is forwarded
		assertEquals(400, open("/ml/sync").getResponseCode());
	}

	@Test
	public void requestBodyArrivesWholeWithContentLengthAndChunked() throws Exception {
		int a = freePort();
		backend(a);
		startRedirector(config(1, 10, 600, "IAWS=localhost:" + a + "\n"));
		// 36 characters repeated 40 times make 1440 bytes, more than one 100-byte chunk in the
		// chunked pass.
		String payload = "0123456789abcdefghijklmnopqrstuvwxyz".repeat(40);
		for (boolean chunked : new boolean[] { false, true }) {
			HttpURLConnection c = open("/iaws/upload");
			c.setDoOutput(true);
			if (chunked) {
				c.setChunkedStreamingMode(100);
				// With Expect set, the redirector has to deal with 100-continue before the body
				// arrives.
				c.setRequestProperty("Expect", "100-continue");
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(payload.getBytes(StandardCharsets.UTF_8));
			}
			String body = body(c);
			assertTrue(body, body.contains("method: POST"));
			assertTrue(body, body.contains("body: " + payload + "\n"));
		}
		// A chunk is the hex length, CRLF, the data and CRLF, so 3 bytes give "3\r\nabc\r\n".
		assertArrayEquals("3\r\nabc\r\n".getBytes(), ChunkEncoder.createChunk("abc".getBytes(), 0, 3));
	}

	@Test
	public void refusingServerIsMarkedDownAndAllDownGives504() throws Exception {
		int a = freePort(), b = freePort();
		Process pa = backend(a);
		Process pb = backend(b);
		startRedirector(config(1, 600, 600, "IAWS=localhost:" + a + "\nIAWS=localhost:" + b + "\n"));
		// After a refuses, every request must reach b, including the one whose turn was a.
		kill(pa);
		for (int i = 0; i < 3; i++)
			assertEquals(String.valueOf(b), portOf(get("/iaws/app")));
		kill(pb);
		// With no server up the redirector answers 504 itself.
		assertEquals(504, open("/iaws/app").getResponseCode());
	}

	@Test
	public void pingThreadMarksServerUpAgain() throws Exception {
		int a = freePort();
		Process pa = backend(a);
		// SLEEP 1 lets the ping thread recheck a soon after it is restarted on the same port.
		startRedirector(config(1, 1, 600, "IAWS=localhost:" + a + "\n"));
		kill(pa);
		assertEquals(504, open("/iaws/app").getResponseCode());
		backend(a);
		long deadline = System.currentTimeMillis() + 10000;
		int code;
		// Polls every 200 ms for up to 10 seconds, since the exact moment of the ping is unknown.
		while ((code = open("/iaws/app").getResponseCode()) != 200 && System.currentTimeMillis() < deadline)
			Thread.sleep(200);
		assertEquals(200, code);
	}

	@Test
	public void pathWithoutRouteIdGets400() throws Exception {
		startRedirector(config(1, 10, 600, "IAWS=localhost:" + freePort() + "\n"));
		HttpURLConnection c = open("/foo/bar");
		assertEquals(400, c.getResponseCode());
		// foo is not a configured route id.
		assertTrue(body(c).contains("Malformed URI, need to specify route_id"));
	}

	@Test
	public void adminPageListsRoutesWithTheirStatus() throws Exception {
		int a = freePort(), m = freePort();
		backend(m);
		startRedirector(config(1, 600, 600, "IAWS=localhost:" + a + "\nML1=localhost:" + m + "\n"));
		// No backend listens on a, so this request marks it DOWN; m has a backend and stays UP.
		assertEquals(504, open("/iaws/app").getResponseCode());
		HttpURLConnection c = open("/admin/");
		String page = body(c);
		assertTrue(c.getContentType(), c.getContentType().startsWith("text/html"));
		assertTrue(page, Pattern.compile("<td>localhost:" + a + "</td><td>\\d+</td><td>DOWN</td>").matcher(page).find());
		assertTrue(page, Pattern.compile("<td>localhost:" + m + "</td><td>\\d+</td><td>UP</td>").matcher(page).find());
		// No request carried ml-client-id, so no ML client is remembered.
		assertTrue(page, page.contains("ML clients: 0"));
	}

	@Test
	public void messagesAreLoggedUpToLogLevel() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes each logged line show in the buffer as soon as it is written.
		System.setErr(new PrintStream(captured, true));
		try {
			startRedirector(config(1, 600, 600, "IAWS=localhost:" + freePort() + "\n"));
			open("/foo/bar").getResponseCode();
			String level1 = captured.toString();
			assertTrue(level1, level1.contains("*** Malformed URI"));
			// At level 1 the request trace is left out but the error line is kept.
			assertFalse(level1, level1.contains("NEW REQUEST"));
			// Redeploying stops the first server through start; the buffer is reset after that, so
			// only output of the level-0 request is checked.
			startRedirector(config(0, 600, 600, "IAWS=localhost:" + freePort() + "\n"));
			captured.reset();
			open("/foo/bar").getResponseCode();
			assertFalse(captured.toString(), captured.toString().contains("***"));
		} finally {
			System.setErr(err);
		}
	}
}

/*
 * Tests the file auditor driver against a local HTTP or HTTPS server built on the JDK's
 * com.sun.net.httpserver. The server answers every request on any path with Last-Modified and
 * Content-Length headers taken from two mutable fields, and counts the requests it answers. Each
 * test calls init to pass a URL list, then alternates poll (which asserts the inquire result and
 * returns the measures) with exec commands. Between polls the tests change the header fields to
 * check how the alarm measure follows file changes.
 */
package root;

import static org.junit.Assert.*;

import c5277_interfaces.enums.*;
import com.sun.net.httpserver.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.Test;

public class AuditorTest {
	private static final int ALARM = EMeasureType.IS_ALARM.getId();
	/**
	 * The key expected for CNTR_PORT has bit 24 set on top of the enum id; with the id 2 from the
	 * enum this gives 0x1000002.
	 */
	private static final int PORT = 0x1000000 | EMeasureType.CNTR_PORT.getId();
	/**
	 * Port 0 makes the system pick a free port, and binding to loopback keeps the server local.
	 */
	private static final InetSocketAddress LOCAL = new InetSocketAddress("127.0.0.1", 0);
	/**
	 * Volatile because the server's handler thread reads these fields while the test thread
	 * changes them between polls.
	 */
	private volatile String modified = "Mon, 01 Jan 2024 00:00:00 GMT";
	private volatile int length = 10;
	/**
	 * One count per request answered, across all URLs and polls.
	 */
	private final AtomicInteger heads = new AtomicInteger();
	private x0000x0006_system_http_file_auditor driver;

	/**
	 * Returns the address without its scheme so that callers can prefix either "http" or "https"
	 * for the same handler.
	 */
	private String serve(HttpServer s) throws Exception {
		s.createContext("/", exchange -> {
			heads.incrementAndGet();
			// A null value leaves the header out, which lets a test simulate a server that stops
			// reporting the date.
			if (null != modified)
				exchange.getResponseHeaders().set("Last-Modified", modified);
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		s.start();
		// The bound port is read back from the server, since port 0 was requested.
		return "://127.0.0.1:" + s.getAddress().getPort();
	}

	private EProcResult init(String urls) {
		// The log handler drops every message, and no storage or time delta is supplied.
		driver = new x0000x0006_system_http_file_auditor((type, text) -> {}, null, 0);
		HashMap<Integer, String> params = new HashMap<>();
		params.put(EParamType.HTTP_URLS.getId(), urls);
		return driver.init(null, null, params);
	}

	/**
	 * The events map is fresh on each call and never inspected; only the result code and the
	 * measures are checked.
	 */
	private HashMap<Integer, Object> poll(EProcResult expected) {
		HashMap<Integer, Object> measures = new HashMap<>();
		assertEquals(expected, driver.inquire(measures, new HashMap<>()));
		return measures;
	}

	@Test
	public void changedFileRaisesAlarmUntilApplied() throws Exception {
		String base = "http" + serve(HttpServer.create(LOCAL, 0));
		// The space after the comma checks that the URL list is read with surrounding blanks.
		assertEquals(EProcResult.OK, init(base + "/a, " + base + "/b"));
		HashMap<Integer, Object> measures = poll(EProcResult.OK);
		// A single poll sends one request per URL: two URLs give two requests.
		assertEquals(2, heads.get());
		// The first poll sets the baseline, so no alarm is raised even though the values were
		// never seen before.
		assertEquals(false, measures.get(ALARM));
		assertEquals(true, measures.get(PORT));
		assertEquals(false, poll(EProcResult.OK).get(ALARM));
		modified = "Tue, 02 Jan 2024 00:00:00 GMT";
		assertEquals(true, poll(EProcResult.OK).get(ALARM));
		// APPLY on channel 1 accepts the current headers as the new baseline, which clears the
		// alarm on the next poll.
		assertEquals(EProcResult.OK, driver.exec(ECommandType.APPLY, 1, null));
		assertEquals(false, poll(EProcResult.OK).get(ALARM));
		// A changed length alone is enough to raise the alarm while the date stays the same.
		length = 11;
		assertEquals(true, poll(EProcResult.OK).get(ALARM));
		modified = null;
		// This poll's alarm is not checked; it only makes the driver see the missing date before
		// the APPLY.
		poll(EProcResult.OK);
		assertEquals(EProcResult.OK, driver.exec(ECommandType.APPLY, 1, null));
		assertEquals(false, poll(EProcResult.OK).get(ALARM));
	}

	@Test
	public void commands() throws Exception {
		assertEquals(EProcResult.OK, init("http" + serve(HttpServer.create(LOCAL, 0)) + "/a"));
		// APPLY when nothing has changed is reported as SENSELESS rather than OK.
		assertEquals(EProcResult.SENSELESS, driver.exec(ECommandType.APPLY, 1, null));
		assertEquals(EProcResult.UNSUPPORTED, driver.exec(ECommandType.APPLY, 2, null));
		assertEquals(EProcResult.OK, driver.exec(ECommandType.DISABLE, 1, null));
		HashMap<Integer, Object> measures = poll(EProcResult.OK);
		// While disabled, the alarm key is absent from the measures, while the port measure is
		// reported as false.
		assertFalse(measures.containsKey(ALARM));
		assertEquals(false, measures.get(PORT));
		assertEquals(EProcResult.OK, driver.exec(ECommandType.ENABLE, 1, null));
		assertEquals(false, poll(EProcResult.OK).get(ALARM));
	}

	@Test
	public void errors() throws Exception {
		// An unknown scheme is rejected by init itself, before any poll.
		assertEquals(EProcResult.FAULT, init("nope://127.0.0.1/a"));
		// The socket is never accepted, so connections wait in its backlog without a reply and the
		// poll runs into TIMEOUT.
		try (ServerSocket silent = new ServerSocket(0, 1, LOCAL.getAddress())) {
			init("http://127.0.0.1:" + silent.getLocalPort() + "/a");
			poll(EProcResult.TIMEOUT);
		}
		// Closing the socket right away leaves a port where the connection is refused, which gives
		// BAD_CONNECTION.
		ServerSocket closed = new ServerSocket(0, 1, LOCAL.getAddress());
		closed.close();
		init("http://127.0.0.1:" + closed.getLocalPort() + "/a");
		poll(EProcResult.BAD_CONNECTION);
	}

	@Test
	public void selfSignedHttps() throws Exception {
		File store = new File("target/test.p12");
		// An old store is removed first, since keytool refuses to add a key pair under an alias
		// that already exists.
		store.delete();
		char[] pass = "changeit".toCharArray();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
				"RSA", "-dname", "CN=localhost", "-keystore", store.getPath(), "-storepass", "changeit").start().waitFor());
		KeyStore keys = KeyStore.getInstance(store, pass);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		// The server gets only its own key and no trust managers; the certificate it presents is
		// self-signed.
		context.init(factory.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(LOCAL, 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		assertEquals(EProcResult.OK, init("https" + serve(https) + "/a"));
		// An OK poll shows that the driver reads the headers over TLS from a server whose
		// self-signed certificate was issued by nothing else.
		assertEquals(false, poll(EProcResult.OK).get(ALARM));
	}
}

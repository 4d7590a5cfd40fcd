/*
 * Runs WebManager requests against a local HttpServer and checks each finished request's status,
 * body and response headers, then how entries behave once removed. Each request is added, started
 * and polled until it finishes. The test expects unknown ids to report finished, with status -1
 * and null headers.
 */
package com.dradavex;

import android.os.Looper;

import com.dradavex.host.StartApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebManagerTest {
	private HttpServer server;
	private String base;

	/**
	 * Answers "/echo" with the method, the X-Game header and the body it received; "/odd" in a charset
	 * Java lacks; "/missing" with 404.
	 */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game")
					+ " " + body).getBytes("UTF-8");
			exchange.getResponseHeaders().set("X-Server", "stand-in");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// A length of -1 tells HttpServer that no body follows, as a HEAD response requires,
			// so the case table expects an empty string for HEAD.
			exchange.sendResponseHeaders(201, head ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!head) out.write(answer);
			}
		});
		server.createContext("/odd", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=x-unknown");
			exchange.sendResponseHeaders(200, 3);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("odd".getBytes("UTF-8"));
			}
		});
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, 9);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("not found".getBytes("UTF-8"));
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static long run(WebManager manager, String method, String url, byte[] body) throws InterruptedException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Game", "cidle");
		long id = manager.addRequest(method, url, headers, body);
		manager.startRequest(id);
		// Volley delivers on the main looper, which the test thread runs
		for (int i = 0; i < 200 && !manager.isRequestFinished(id); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(manager.isRequestFinished(id));
		return id;
	}

	@Test
	public void requestsOfEachMethodFinishWithStatusBodyAndHeadersAndAreRemoved() throws Exception {
		StartApp.launch();
		WebManager manager = new WebManager();
		// Each row holds the method, the body and the expected text. A null method becomes POST
		// when there is a body and GET when there is not; an empty body leaves a trailing space
		// after the header value.
		String[][] cases = {
				{"GET", null, "GET cidle "}, {"POST", "a=1", "POST cidle a=1"}, {"PUT", "b=2", "PUT cidle b=2"},
				{"DELETE", null, "DELETE cidle "}, {"OPTIONS", null, "OPTIONS cidle "}, {"HEAD", null, ""},
				{null, "c=3", "POST cidle c=3"}, {null, null, "GET cidle "}};
		for (String[] c : cases) {
			long id = run(manager, c[0], base + "/echo", c[1] == null ? null : c[1].getBytes("UTF-8"));
			assertEquals(c[0], 201, manager.getRequestStatusCode(id));
			assertEquals(c[0], c[2], manager.getRequestData(id));
			assertEquals(c[0], "stand-in", manager.getRequestHeaders(id).get("X-Server"));
			manager.removeRequest(id);
			assertNull(manager.getRequestData(id));
		}
	}

	@Test
	public void failedUnknownAndUndecodableRequestsKeepTheirStatus() throws Exception {
		StartApp.launch();
		WebManager manager = new WebManager();
		long missing = run(manager, "GET", base + "/missing", null);
		assertEquals(404, manager.getRequestStatusCode(missing));
		// A 404 keeps its status but has no body data.
		assertNull(manager.getRequestData(missing));

		long odd = run(manager, "GET", base + "/odd", null);
		assertEquals(200, manager.getRequestStatusCode(odd));
		// The unknown charset still yields the text, so the test expects decoding to go on rather
		// than drop the body.
		assertEquals("odd", manager.getRequestData(odd));

		// Nothing listens on port 1, and the test expects status -1 for a request that got no
		// response.
		long refused = run(manager, "GET", "http://127.0.0.1:1/", null);
		assertEquals(-1, manager.getRequestStatusCode(refused));

		manager.removeAllFinishedRequests();
		// Once cleared, an id is treated as finished with status -1, like any unknown id such as
		// 12345.
		assertTrue(manager.isRequestFinished(missing));
		assertEquals(-1, manager.getRequestStatusCode(missing));
		assertNull(manager.getRequestHeaders(12345));
		// A request that was added but never started is not finished.
		assertFalse(manager.isRequestFinished(manager.addRequest("GET", base + "/echo", null, null)));
	}
}

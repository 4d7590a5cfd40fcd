/*
 * Stand-in for the game's servers (not the real service): a small HTTP server on 127.0.0.1 at a
 * free port that answers every request from data files and records what it received.
 *
 * Routing, for a request to path P (any method):
 *   - dataDir/P, or else dataDir/P.json, is a file: that file is the answer;
 *   - dataDir/P is a folder: the first file dataDir/P/<value>.json whose <value> is one of the
 *     query's parameter values, in the query's order (e.g. ?placement=main gives P/main.json);
 *   - anything else: 404.
 * In answers of type .json, {{server_time_ms}} is replaced by the server's current time.
 */
package com.dradavex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameServer {

	/** One request as received. */
	public static final class Request {
		public final String method, path, query, body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
		}
	}

	/** Everything received, oldest first (synchronize on it to iterate). */
	public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

	private final File dataDir;
	private final HttpServer server;

	private GameServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
	}

	public static GameServer start(File dataDir) throws IOException {
		GameServer gameServer = new GameServer(dataDir);
		gameServer.server.start();
		return gameServer;
	}

	/** The base URL, e.g. http://127.0.0.1:41234 (no trailing slash). */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		received.add(new Request(exchange.getRequestMethod(), path, query, body));

		File answer = find(path, query);
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(answer.toPath());
		String type = "application/octet-stream";
		if (answer.getName().endsWith(".json")) {
			type = "application/json";
			data = new String(data, StandardCharsets.UTF_8)
					.replace("{{server_time_ms}}", String.valueOf(System.currentTimeMillis()))
					.getBytes(StandardCharsets.UTF_8);
		} else if (answer.getName().endsWith(".png")) {
			type = "image/png";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private File find(String path, String query) throws IOException {
		File file = new File(dataDir, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
		if (!file.getPath().startsWith(dataDir.getCanonicalPath())) {
			return null;
		}
		if (file.isFile()) {
			return file;
		}
		if (new File(file.getPath() + ".json").isFile()) {
			return new File(file.getPath() + ".json");
		}
		if (file.isDirectory() && query != null) {
			for (String pair : query.split("&")) {
				String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
				File candidate = new File(file, value + ".json");
				if (!value.isEmpty() && !value.contains("/") && candidate.isFile()) {
					return candidate;
				}
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}

/*
 * Serves fixed bodies over HTTP on the loopback address for tests. serve() registers a body and
 * its content type under a path, the one handler looks each request path up and records it in
 * requests, and url() builds addresses from the port actually bound. The server starts in the
 * constructor and stops in close(), so callers open it in try-with-resources.
 */
package com.mivorio.dev594165.app804808;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Test helper: a JDK HttpServer on 127.0.0.1 that serves the bodies put into it; any other path is a 404. */
public final class LocalHttp implements AutoCloseable {

	private final HttpServer server;
	/**
	 * Content types are kept in a second map beside the bodies, keyed by the same path.
	 */
	private final Map<String, String[]> types = new ConcurrentHashMap<>();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	/** Paths asked for, in order. */
	public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Starts on the given port; 0 picks a free one. */
	public LocalHttp(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// Only the path is matched and the query string is dropped, so "/a?x=1" is answered as
			// "/a".
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			byte[] body = bodies.get(path);
			if (body == null) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", types.get(path)[0]);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public LocalHttp serve(String path, String contentType, byte[] body) {
		// The type is stored before the body, so a handler thread that finds the body also finds
		// its type.
		types.put(path, new String[] {contentType});
		bodies.put(path, body);
		return this;
	}

	public LocalHttp serve(String path, String contentType, String body) {
		return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

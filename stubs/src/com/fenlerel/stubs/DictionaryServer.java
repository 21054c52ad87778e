package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the dictionary server: serves the files under a root folder (the sample
 * dictionaries of stubs/dictionaries) by path over HTTP on this machine; 404 for anything else.
 */
public class DictionaryServer {
	private static final AtomicInteger _requests = new AtomicInteger();

	private final HttpServer _server;

	private DictionaryServer(HttpServer server) {
		_server = server;
	}

	/**
	 * Starts serving root on localhost; port 0 picks a free port (see port()).
	 */
	public static DictionaryServer start(int port, File root) throws IOException {
		final File base = root.getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				_requests.incrementAndGet();
				File f = new File(base, ex.getRequestURI().getPath()).getCanonicalFile();
				boolean inside = f.getPath().startsWith(base.getPath() + File.separator);
				if (!ex.getRequestMethod().equals("GET") || !inside || !f.isFile()) {
					ex.sendResponseHeaders(404, -1);
				} else {
					byte[] data = Files.readAllBytes(f.toPath());
					ex.sendResponseHeaders(200, data.length > 0 ? data.length : -1);
					OutputStream out = ex.getResponseBody();
					out.write(data);
					out.close();
				}
				ex.close();
			}
		});
		server.start();
		return new DictionaryServer(server);
	}

	public int port() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	/** Requests served by all servers since the start of the process. */
	public static int requestCount() {
		return _requests.get();
	}

	public static void main(String[] args) throws IOException {
		DictionaryServer s = start(8765, new File("stubs/dictionaries"));
		System.out.println("Dictionary server on http://localhost:" + s.port() + "/");
	}
}

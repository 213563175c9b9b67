package com.tallarix.wardamusic.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the live stream's radio server, which cannot be had here. It serves, on localhost:
 * "/" a live audio stream (live.ogg beside this file, in a loop, paced at the bitrate);
 * "/7.html" the server's status line from its live state: listeners connected now, 1 (online),
 * peak listeners, the configured maximum, unique listeners, bitrate and the title it plays;
 * "/files/NAME" a file of this folder, as the remote track's server.
 * A listener past the maximum is refused with 503.
 *
 * Run: java stubs/server/StreamServer.java [port [max listeners [bitrate [title]]]]
 */
public final class StreamServer {

	private final HttpServer server;
	private final File folder;
	private final int maxListeners;
	private final int bitrate;
	private final String title;
	private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
	private int listeners;
	private int peakListeners;

	public StreamServer(int port, File folder, int maxListeners, int bitrate, String title) throws IOException {
		this.folder = folder;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.title = title;
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.server.setExecutor(Executors.newCachedThreadPool());
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
		new StreamServer(port, new File("stubs/server"), (args.length > 1) ? Integer.parseInt(args[1]) : 32,
			(args.length > 2) ? Integer.parseInt(args[2]) : 16, (args.length > 3) ? args[3] : "Warda Live Tones");
		System.out.println("Serving on http://localhost:" + port);
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html")) {
				String line;
				synchronized (this) {
					line = this.listeners + ",1," + this.peakListeners + "," + this.maxListeners + "," +
						this.uniqueListeners.size() + "," + this.bitrate + "," + this.title;
				}
				this.send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
			}
			else if (path.startsWith("/files/")) {
				File file = new File(this.folder, path.substring("/files/".length()));
				if (!file.isFile() || !file.getParentFile().equals(this.folder)) {
					this.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
				else {
					this.send(exchange, 200, file.getName().endsWith(".ogg") ? "audio/ogg" : "application/octet-stream", Files.readAllBytes(file.toPath()));
				}
			}
			else {
				this.stream(exchange);
			}
		}
		finally {
			exchange.close();
		}
	}

	/**
	 * Sends the live file over and over, a tenth of a second of it at a time, until the listener
	 * goes away.
	 */
	private void stream(HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (this.listeners >= this.maxListeners) {
				this.send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
				return;
			}
			this.listeners++;
			this.peakListeners = Math.max(this.peakListeners, this.listeners);
			this.uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			byte[] audio = Files.readAllBytes(new File(this.folder, "live.ogg").toPath());
			int chunk = Math.max(1, this.bitrate * 1000 / 8 / 10);
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.getResponseHeaders().set("icy-name", this.title);
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			for (int at = 0; ; at = (at + chunk) % audio.length) {
				out.write(audio, at, Math.min(chunk, audio.length - at));
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException ex) {
			// The listener went away.
		}
		finally {
			synchronized (this) {
				this.listeners--;
			}
		}
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

}

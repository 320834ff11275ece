/*
 * Stand-in for the web servers that the sample playlists name: the real ones can't be had here.
 * A small HTTP server on the loopback address that serves the audio files of stubs/media/
 * (/media/<file>), a podcast feed listing them as enclosures (/podcast.xml), a live stream that
 * plays them one after another (/stream) and that stream's Shoutcast-style status page (/7.html).
 * Tests and the start example call start(); it is not part of the app.
 */
package com.elravia.super_musc_hazina80;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaHost {

	public static final int PORT = 8765;
	public static final String BASE = "http://127.0.0.1:" + PORT;

	/** Listener slots the stream offers, as a Shoutcast server's configuration gives them. */
	static final int MAX_LISTENERS = 32;
	/** How long one stream connection plays at most, so that no request runs for ever. */
	static final long STREAM_MILLIS = 120000;

	private static HttpServer server;
	private static final File MEDIA = new File("stubs/media");

	private static int listeners;
	private static int peakListeners;
	private static final Set<String> uniqueListeners = new HashSet<String>();
	private static long started;

	/** Starts the server once per process and returns its base url. */
	public static synchronized String start() throws IOException {
		if (server == null) {
			HttpServer httpServer;
			try {
				httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
			} catch (java.net.BindException e) {
				// another process on this machine (a second test run) serves the same files
				return BASE;
			}
			httpServer.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "MediaHost");
				t.setDaemon(true);
				return t;
			}));
			httpServer.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					try {
						serve(exchange);
					} finally {
						exchange.close();
					}
				}
			});
			httpServer.start();
			started = System.currentTimeMillis();
			server = httpServer;
		}
		return BASE;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/media/") && media(path.substring(7)) != null) {
			File file = media(path.substring(7));
			send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		} else if (path.equals("/podcast.xml")) {
			send(exchange, 200, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/stream")) {
			stream(exchange);
		} else if (path.equals("/7.html")) {
			File song = onAir();
			String line;
			synchronized (MediaHost.class) {
				// The second field, stream status, is always 1 here, whereas a real Shoutcast
				// server reports 0 when no source is connected.
				line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + byteRate(song) * 8 / 1000 + "," + title(song);
			}
			send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static File media(String name) {
		File file = new File(MEDIA, name);
		return name.isEmpty() || name.contains("/") || !file.isFile() ? null : file;
	}

	private static File[] mediaFiles() {
		File[] files = MEDIA.listFiles(File::isFile);
		Arrays.sort(files);
		return files;
	}

	private static String contentType(String name) {
		return name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** An RSS feed with one item per media file, the file as its enclosure. */
	private static String feed() {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Sample podcast</title>\n");
		for (File file : mediaFiles()) {
			String title = title(file);
			rss.append("<item><title>").append(title).append("</title><description>Episode ").append(title)
					.append("</description><enclosure url=\"").append(BASE).append("/media/").append(file.getName())
					.append("\" length=\"").append(file.length()).append("\" type=\"").append(contentType(file.getName()))
					.append("\"/></item>\n");
		}
		return rss.append("</channel></rss>\n").toString();
	}

	/** The file on air now: the station plays the media files in turn from the server's start. */
	private static File onAir() {
		File[] files = mediaFiles();
		long total = 0;
		for (File file : files) {
			total += playMillis(file);
		}
		long at = total > 0 ? (System.currentTimeMillis() - started) % total : 0;
		for (File file : files) {
			at -= playMillis(file);
			if (at < 0) {
				return file;
			}
		}
		return files[0];
	}

	/** A WAV header holds the byte rate at offset 28, little-endian; 0 where there is none. */
	private static int byteRate(File file) {
		byte[] header = new byte[32];
		try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
			if (in.read(header) < 32) {
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
		return (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
	}

	private static long playMillis(File file) {
		int rate = byteRate(file);
		return rate > 0 ? Math.max(1, 1000L * file.length() / rate) : 1000;
	}

	private static String title(File file) {
		return file.getName().replaceFirst("\\.[^.]*$", "");
	}

	/** Sends what is on air, file after file, while the client listens, counting it as a listener. */
	private static void stream(HttpExchange exchange) throws IOException {
		synchronized (MediaHost.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-name", "Sample stream");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			long end = System.currentTimeMillis() + STREAM_MILLIS;
			// Each connection is cut off after STREAM_MILLIS, unlike a real live stream, which
			// runs until the listener disconnects.
			while (System.currentTimeMillis() < end) {
				File file = onAir();
				out.write(Files.readAllBytes(file.toPath()));
				out.flush();
				Thread.sleep(playMillis(file));
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (MediaHost.class) {
				listeners--;
			}
		}
	}
}

/*
 * Runs the two background lookups, MetadataFetchTask and AssetMetadataTask, as AsyncTasks and
 * collects what their listeners get. finish blocks on the task's result and then idles the main
 * looper, where the listener calls are delivered, so the asserts see every report. The stream
 * tests go to a local server; the asset test registers tags with Robolectric's metadata retriever
 * shadow.
 */
package com.elravia.super_musc_hazina80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info lookups: a stream's status line, and the tags of an asset. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/** What a MetadataFetchTask reported, in order. */
	private final List<Object> reported = new ArrayList<Object>();

	private final MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
		@Override
		public void onMetadataFetched(TrackMetadata metadata) {
			reported.add(metadata);
		}

		@Override
		public void onError(String html, int code) {
			// An error is recorded as "code html", e.g. "-1 " followed by the page.
			reported.add(code + " " + html);
		}
	};

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// Waits up to 20 seconds for the background work, then runs the main looper, where
		// AsyncTask delivers its result.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusReportsListenersBitrateAndSongTitle() throws Exception {
		String base = MediaHost.start();
		// A listener connected before the fetch and kept open until it ends, so the stream counts
		// at least one current and one unique listener.
		HttpURLConnection listening = (HttpURLConnection) new URL(base + "/stream").openConnection();
		InputStream stream = listening.getInputStream();
		try {
			finish(new MetadataFetchTask(listener).execute(base + "/stream"));
		} finally {
			stream.close();
			listening.disconnect();
		}
		assertEquals(1, reported.size());
		TrackMetadata metadata = (TrackMetadata) reported.get(0);
		assertEquals(1, metadata.status);
		assertTrue(metadata.currentListeners >= 1 && metadata.uniqueListeners >= 1 && metadata.peakListeners >= metadata.currentListeners);
		assertEquals(MediaHost.MAX_LISTENERS, metadata.maxListeners);
		assertEquals(128, metadata.bitrate);
		assertTrue(metadata.getSongTitle(), Arrays.asList("harbor_lights", "night_train", "open_road").contains(metadata.getSongTitle()));
	}

	@Test
	public void answerThatIsNoStatusLineIsAnErrorWithTheResponse() throws Exception {
		final String page = "<html><body>Welcome to our radio</body></html>";
		// Port 0 lets the system pick a free port on the loopback address; the URL below reads
		// that port back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The length argument is a byte count; page.length() matches it because the page
				// is all ASCII.
				exchange.sendResponseHeaders(200, page.length());
				OutputStream out = exchange.getResponseBody();
				out.write(page.getBytes("UTF-8"));
				out.close();
			}
		});
		server.start();
		try {
			// The server answers only paths under /7.html, so the page appearing in the error
			// shows that the task asked there.
			finish(new MetadataFetchTask(listener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream"));
		} finally {
			server.stop(0);
		}
		// the error, then the "no metadata" result that closes the progress dialog
		assertEquals(2, reported.size());
		assertEquals("-1 " + page, reported.get(0));
		assertSame(TrackMetadata.empty(), reported.get(1));
	}

	@Test
	public void assetTagsAreReported() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("morning_tide.wav");
		// The DataSource is built from the same descriptor, offset and length, so the tags
		// registered below match a retriever set to that part of the file.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Tide");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Harbour Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Coastline");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// A one-element array, because the anonymous listener can't assign a local variable but
		// can fill a slot of a final array.
		final TrackInfo[] info = new TrackInfo[1];
		finish(new AssetMetadataTask(new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo result) {
				info[0] = result;
			}
		}).execute(file));
		assertEquals("Morning Tide", info[0].title);
		assertEquals("The Harbour Band", info[0].artist);
		assertEquals("Coastline", info[0].album);
		assertEquals("2019", info[0].year);
	}
}

/*
 * Fetches a stream server's status page in the background and turns its comma-separated line into
 * a TrackMetadata for a Listener. doInBackground resolves /7.html against the stream address,
 * reads a bounded part of the reply and hands it to parse. Every failure goes through fail, which
 * records the error code and html in fields and returns null. onPostExecute turns that null into
 * one onError followed by onMetadataFetched with empty metadata. So the fields are written only
 * inside doInBackground and read only after it has returned.
 */
package com.elravia.super_musc_hazina80;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status line of a live stream's Shoutcast-style server: the page /7.html on the
 * stream's host, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

	/**
	 * Receives the result on the UI thread, unless the task was cancelled. A failed fetch calls
	 * onError and then onMetadataFetched with {@link TrackMetadata#empty()}, so every fetch ends
	 * with one onMetadataFetched.
	 */
	public interface Listener {

		void onMetadataFetched(TrackMetadata metadata);

		/**
		 * @param html the server's response; null for {@link #ERROR_NO_RESPONSE}
		 * @param code {@link #ERROR_NOT_STATUS_LINE}, {@link #ERROR_NO_RESPONSE} or {@link #ERROR_HTTP}
		 */
		void onError(String html, int code);
	}

	/** The server answered, but not with a status line. */
	static final int ERROR_NOT_STATUS_LINE = -1;
	/** The server could not be reached, or the connection broke. */
	static final int ERROR_NO_RESPONSE = -2;
	/** The server answered with an HTTP error status. */
	static final int ERROR_HTTP = -3;

	/**
	 * Used for both connecting and reading, so a stalled server ends as ERROR_NO_RESPONSE after 10
	 * s without data.
	 */
	private static final int TIMEOUT_MS = 10000;
	/** A status page is short; a server that sends its stream instead is not read to its end. */
	private static final int MAX_RESPONSE_BYTES = 16384;

	private final Listener listener;
	private int errorCode;
	private String errorHtml;

	public MetadataFetchTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers give the status page only to browsers, anyone else gets the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// getErrorStream can be null, and read turns that into an empty string.
				return fail(ERROR_HTTP, read(connection.getErrorStream()));
			}
			String html = read(connection.getInputStream());
			TrackMetadata metadata = parse(html);
			return (metadata != null) ? metadata : fail(ERROR_NOT_STATUS_LINE, html);
		} catch (IOException e) {
			return fail(ERROR_NO_RESPONSE, null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(errorHtml, errorCode);
			metadata = TrackMetadata.empty();
		}
		listener.onMetadataFetched(metadata);
	}

	private TrackMetadata fail(int code, String html) {
		errorCode = code;
		errorHtml = html;
		return null;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The size is checked before each read, so the text can pass the limit by up to one
			// buffer less a byte (4095 bytes).
			while ((out.size() < MAX_RESPONSE_BYTES) && ((count = in.read(buffer)) != -1)) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The metadata of a status line, with or without its html around it; null when the text is
	 * not one.
	 */
	private static TrackMetadata parse(String html) {
		String body = html;
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// Tag positions are found in the lower-cased copy but cut from the original, so <BODY>
		// also matches and the title keeps its case. Without both tags in order, the whole text is
		// parsed.
		if ((start >= 0) && (end > start)) {
			body = html.substring(start + "<body>".length(), end);
		}
		// the song title is last and may itself hold commas
		String[] values = body.trim().split(",", 7);
		// Example: "12,1,40,500,30,128,Artist - Song, Live" gives six numbers and the title
		// "Artist - Song, Live". Fewer than seven fields means the text is not a status line.
		if (values.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// the server escapes the title as html (&amp; and the like)
		String songTitle = Html.fromHtml(values[6]).toString().trim();
		return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
	}
}

/*
 * Downloads files one after another on the IntentService worker thread, while cancels arrive on
 * the main thread. onStartCommand records each CANCEL time in cancelTimes before the intent is
 * queued, so the running download sees it between reads. The worker compares each download's own
 * TIMESTAMP with that time before starting, during the copy and at the end. When its own turn
 * comes, the CANCEL intent removes its entry again. Data goes to a .part file that becomes the
 * target only when it is complete and not cancelled.
 */
package com.elravia.super_musc_hazina80;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on the worker thread, asking
 * for ACCEPT_HEADER and refusing answers of the UNACCEPTABLE_MIME_TYPES. It reports through local
 * broadcasts, each carrying the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES and
 * TOTAL_BYTES) and exactly one of DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * The CANCEL action cancels the downloads of FROM_URI requested up to its TIMESTAMP, the running
 * one and those still queued.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.elravia.super_musc_hazina80.extra.";
	private static final String BROADCAST = "com.elravia.super_musc_hazina80.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.elravia.super_musc_hazina80.FileDownloader.action.CANCEL";

	/** Time between two PROGRESS reports. */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/** Cancel times by source uri; set on the main thread, read by the worker thread. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel reaches the download that is running; the intent is
		// still queued and clears the cancel once the downloads before it are done.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		Long cancelTime = cancelTimes.get(uri);
		// A download is cancelled when it was requested at or before the cancel time; e.g. a
		// cancel at 1000 stops requests stamped 900 and 1000 but not 1100.
		return cancelTime != null && timestamp <= cancelTime;
	}

	private void report(String event, Intent request) {
		Intent report = new Intent(BROADCAST + event).putExtras(request);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(report);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// This two-argument remove drops the entry only while it still holds this cancel's
			// time, so a newer cancel of the same uri stays in force.
			cancelTimes.remove(uri, timestamp);
			return;
		}
		File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		if (isCancelled(uri, timestamp)) {
			report("CANCELLED", intent);
			return;
		}
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
			report("DOWNLOADED", intent);
			return;
		}
		report("DOWNLOADING", intent);
		// The file is written under another name and renamed once whole.
		File part = new File(target.getPath() + ".part");
		String error = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getContentType connects and sends the request, so the Accept header must be set
			// before it.
			String type = connection.getContentType();
			type = (type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "");
			ArrayList<String> refusedTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage();
			} else if (refusedTypes != null && refusedTypes.contains(type)) {
				error = uri + ": refused content type " + type;
			} else {
				// A missing length (-1) becomes 0, so TOTAL_BYTES reports 0 and the short-read
				// check below never fires.
				long total = Math.max(0, connection.getContentLength());
				long done = 0;
				long lastProgress = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel check runs before each read of up to 8 KB, so a cancel takes
					// effect within one read.
					while (!isCancelled(uri, timestamp) && (count = in.read(buffer)) >= 0) {
						out.write(buffer, 0, count);
						done += count;
						if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
							lastProgress = System.currentTimeMillis();
							report("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// A stream that ends early, e.g. 40000 of 100000 bytes, is an error. A cancelled
				// loop also stops short, but it is reported below as cancelled, not as this error.
				if (done < total) {
					error = uri + ": " + done + " of " + total + " bytes received";
				}
			}
		} catch (IOException | RuntimeException e) {
			// a bad uri as well: every download gets its one final report
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// This is the last check; a cancel that comes after it lets the file be kept.
		boolean cancelled = isCancelled(uri, timestamp);
		if (!cancelled && error == null && !part.renameTo(target)) {
			error = "Unable to write " + target;
		}
		part.delete();
		if (cancelled) {
			report("CANCELLED", intent);
		} else if (error != null) {
			report("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
		} else {
			report("DOWNLOADED", intent);
		}
	}
}

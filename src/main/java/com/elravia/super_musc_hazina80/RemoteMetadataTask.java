/*
 * Reads the tags of a url with MediaMetadataRetriever on AsyncTask's background thread. The
 * retriever's output becomes a TrackInfo through the shared readTags helper. The result, or null
 * on failure, goes to the listener on the UI thread.
 */
package com.elravia.super_musc_hazina80;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a web server, given its url.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public RemoteMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource(String) takes only file paths; a url goes with its (here no) headers
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// unreachable, or not a file the retriever can read
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// AsyncTask does not call this for a cancelled task, so the listener then hears nothing.
		listener.onTrackInfo(info);
	}
}

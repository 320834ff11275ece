/*
 * Background task that points a MediaMetadataRetriever at the first AssetFileDescriptor it gets
 * and reads the tags with readTags. The TrackInfo goes to the listener in onPostExecute; when the
 * retriever rejects the data, the listener gets null.
 */
package com.elravia.super_musc_hazina80;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which the task closes.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length are needed because an asset's descriptor can cover only
			// a slice of a larger file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// not a file the retriever can read
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure, so the retriever is released and the descriptor
			// closed either way.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}

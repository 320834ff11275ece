package com.elravia.super_musc_hazina80;

/**
 * Receives the result of an {@link AssetMetadataTask} or a {@link RemoteMetadataTask} on the UI
 * thread, once, unless the task was cancelled.
 */
public interface TrackInfoListener {

	/**
	 * @param info the file's tags, or null when the file could not be read
	 */
	void onTrackInfo(TrackInfo info);
}

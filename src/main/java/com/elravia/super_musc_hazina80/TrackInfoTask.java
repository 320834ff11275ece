/*
 * Base class for the track-info AsyncTasks. Subclasses share its two helpers to turn a
 * MediaMetadataRetriever's data source into a TrackInfo and to release the retriever afterwards.
 */
package com.elravia.super_musc_hazina80;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: the stream status ({@link MetadataFetchTask}) or the tags of a file
 * ({@link AssetMetadataTask}, {@link RemoteMetadataTask}). The screens keep the running one so
 * that they can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * The tags of the retriever's data source.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a key the file lacks, which is where TrackInfo's null
		// tags come from.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * release is declared to throw IOException; logging it here lets callers release from a
	 * finally block without their own catch.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

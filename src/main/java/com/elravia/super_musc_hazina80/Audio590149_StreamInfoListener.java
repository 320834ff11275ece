/*
 * Passed to MetadataFetchTask for one stream item of Audio590149. A fetch result goes on to
 * showTrackInfo, and a failure does nothing but possibly update lastBadHtml.
 */
package com.elravia.super_musc_hazina80;

/**
 * Metadata callback bound to one item; on success it shows that item's track info.
 */
final class Audio590149_StreamInfoListener implements MetadataFetchTask.Listener {
	
	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		// The item bound at construction goes along with the metadata.
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int errCode) {
		// For ERROR_HTTP and ERROR_NOT_STATUS_LINE the stream's server answered badly, so its uri
		// is kept and the stream is not asked again.
		if (errCode == MetadataFetchTask.ERROR_HTTP || errCode == MetadataFetchTask.ERROR_NOT_STATUS_LINE) {
			// Any other error code leaves lastBadHtml unchanged.
			outer.lastBadHtml = item.uri;
		}
	}

	final Audio590149 outer;
	final AudioItem item;
	
    Audio590149_StreamInfoListener(final Audio590149 audio590149, final AudioItem item) {
		outer = audio590149;
		this.item = item;
	}
}

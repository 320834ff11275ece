/*
 * MetadataFetchTask listener for one stream item of Audio590163. Metadata go to showTrackInfo
 * together with that item. An error leaves the screen's track-info fields and dialogs untouched.
 */
package com.elravia.super_musc_hazina80;

final class Audio590163_StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio590163 outer;

	final AudioItem item;

	Audio590163_StreamInfoListener(Audio590163 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}


	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		// The item fixed at construction is the one shown.
		outer.showTrackInfo(item, metadata);
	}


	@Override
	public final void onError(String html, int code) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS_LINE (the stream's server answered badly) keep the
		// stream's url in lastBadHtml, so it is not asked again; every other error is ignored.
		if (code == MetadataFetchTask.ERROR_HTTP || code == MetadataFetchTask.ERROR_NOT_STATUS_LINE) {
			outer.lastBadHtml = item.uri;
		}
	}
}

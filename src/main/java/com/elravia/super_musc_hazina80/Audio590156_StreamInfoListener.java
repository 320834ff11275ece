package com.elravia.super_musc_hazina80;

final class Audio590156$16 implements MetadataFetchTask.Listener {
	final Audio590156 outer;

	final AudioItem item;

	Audio590156$16(Audio590156 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}


	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}


	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 (the stream's server answered badly) keep the stream's url in
		// lastBadHtml, so it is not asked again; every other error is ignored.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = item.uri;
		}
	}
}

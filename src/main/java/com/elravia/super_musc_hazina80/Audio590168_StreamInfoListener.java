package com.elravia.super_musc_hazina80;

/**
 * Receives the metadata fetch result for one track.
 */
final class Audio590168$16 implements MetadataFetchTask.Listener {

    Audio590168$16(Audio590168 audio5901683, AudioItem track) {
        outer = audio5901683;
        this.track = track;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        outer.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(String errorHtml, int error) {
        // For error codes -3 and -1 the stream's server answered badly, so its uri is kept and the
        // stream is not asked again; every other error code is ignored.
        if (error == -3 || error == -1) {
            outer.lastErrorHtml = track.uri;
            
        }
    }

    final AudioItem track;
    final Audio590168 outer;
}

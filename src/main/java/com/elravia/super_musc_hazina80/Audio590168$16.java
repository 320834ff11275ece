package com.elravia.super_musc_hazina80;

/**
 * Receives the metadata fetch result for one track.
 */
final class Audio590168$16 implements MetadataFetchTask.MetadataCallback {

    Audio590168$16(Audio590168 audio5901683, AudioItem track) {
        outer = audio5901683;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio590168.access$3300(outer, track, metadata);
    }

    @Override
    public final void onError(String errorHtml, int error) {
        // Only error codes -3 and -1 record the error HTML; every other error code is ignored.
        if (error == -3 || error == -1) {
            outer.lastErrorHtml = errorHtml;
            
        }
    }

    final AudioItem track;
    final Audio590168 outer;
}

/*
 * MetadataFetchTask listener bound to one track of Audio590168. Success passes that track and the
 * metadata to showTrackInfo. An error only ever changes lastErrorHtml.
 */
package com.elravia.super_musc_hazina80;

/**
 * Receives the metadata fetch result for one track.
 */
final class Audio590168_StreamInfoListener implements MetadataFetchTask.Listener {

    Audio590168_StreamInfoListener(Audio590168 audio590168, AudioItem track) {
        outer = audio590168;
        this.track = track;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        // The track fixed at construction is the one shown, whatever the screen shows meanwhile.
        outer.showTrackInfo(track, metadata);
    }

    @Override
    public final void onError(String errorHtml, int error) {
        // For these two error codes the stream's server answered badly, so its uri is kept and the
        // stream is not asked again; every other error code is ignored.
        if (error == MetadataFetchTask.ERROR_HTTP || error == MetadataFetchTask.ERROR_NOT_STATUS_LINE) {
            outer.lastErrorHtml = track.uri;
            
        }
    }

    final AudioItem track;
    final Audio590168 outer;
}

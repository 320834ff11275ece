/*
 * Runnable bound to one Audio590168 and one AudioItem that skips tag reading. It removes dialog 3,
 * the pending lookup and the old track-info dialog, then fills the fields from the track.
 */
package com.elravia.super_musc_hazina80;

/**
 * Fallback that shows dialog 2 with only the track's title and description. The artist, album,
 * year and shoutcast fields are left empty.
 */
final class Audio590168_ShowUntaggedTrackInfo implements Runnable {

    Audio590168_ShowUntaggedTrackInfo(Audio590168 audio590168, AudioItem track) {
        outer = audio590168;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.removeTrackInfoDialog();
        // The title always comes from the track here, since there is no tag to prefer.
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem track;
    final Audio590168 outer;
}

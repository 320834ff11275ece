package com.elravia.super_musc_hazina80;

/**
 * Fallback that shows dialog 2 with only the track's title and description. The artist, album,
 * year and shoutcast fields are left empty.
 */
final class Audio590168$18 implements Runnable {

    Audio590168$18(Audio590168 audio5901681, AudioItem track) {
        outer = audio5901681;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissTrackInfoDialog();
        outer.handlePausedActivity();
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.afterTrackInfoShown();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem track;
    final Audio590168 outer;
}

/*
 * Tag-reading callback for one AudioItem of Audio590168. In this order it removes dialog 3, clears
 * the pending lookup, copies the tags into the screen's track-info fields and opens dialog 2.
 */
package com.elravia.super_musc_hazina80;

/**
 * Fills the track-info fields and shows dialog 2 in place of dialog 3.
 */
final class Audio590168_FileInfoListener implements TrackInfoListener {

    Audio590168_FileInfoListener(Audio590168 audio590168, AudioItem track) {
        outer = audio590168;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        // The tag title is used only when info is present and its title is non-null and non-empty.
        // Example: a tag title of "" falls back to track.title.
        outer.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : track.title;
        // A null info blanks artist, album and year. The title comes from the file's tag when it
        // has one, the description always from the track.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always blank for a file.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.resetTrackInfoScroll();
        // Set before showDialog(2) so the dialog is built with the flag already true.
        outer.showingTrackInfo = true;
        outer.removeTrackInfoDialog();
        outer.showDialog(2);
    }

    final AudioItem track;
    final Audio590168 outer;
}

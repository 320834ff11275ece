/*
 * Callback for one AudioItem. Once a file's tags are read, it copies them into the outer
 * Audio590149's track-info fields, sets showingTrackInfo and opens DIALOG_TRACK_INFO.
 */
package com.elravia.super_musc_hazina80;

final class Audio590149_FileInfoListener implements TrackInfoListener {

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown.
		outer.removeDialog(Audio590149.DIALOG_GETTING_TRACK_INFO);
		outer.clearPendingTrackInfo();
		// The title and the description always come from the item, never from the tags.
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year so values from an earlier track don't carry
		// over.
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
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.removeTrackInfoDialog();
		// All fields and the flag are set before the dialog is shown.
		outer.showDialog(Audio590149.DIALOG_TRACK_INFO);
	}

	final Audio590149 outer;
	final AudioItem item;
	
	Audio590149_FileInfoListener(final Audio590149 audio590149, final AudioItem item) {
		outer = audio590149;
		this.item = item;
	}
}

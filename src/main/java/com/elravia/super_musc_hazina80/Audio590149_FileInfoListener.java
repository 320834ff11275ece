package com.elravia.super_musc_hazina80;

final class Audio590149$17 implements TrackInfoListener {

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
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
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.afterTrackInfoShown();
		outer.showingTrackInfo = true;
		outer.handlePausedActivity();
		// All fields and the flag are set before the dialog is shown.
		outer.showDialog(2);
	}

	final Audio590149 outer;
	final AudioItem item;
	
	Audio590149$17(final Audio590149 audio590149, final AudioItem item) {
		outer = audio590149;
		this.item = item;
	}
}

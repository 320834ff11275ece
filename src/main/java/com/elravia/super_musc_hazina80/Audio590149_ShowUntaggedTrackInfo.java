/*
 * Runnable bound to one Audio590149 and one AudioItem. It closes the progress dialog, clears the
 * pending lookup and the old track-info dialog, then fills the fields and opens DIALOG_TRACK_INFO.
 */
package com.elravia.super_musc_hazina80;

/**
 * Shows the item's title and description with every other track field blank.
 */
final class Audio590149_ShowUntaggedTrackInfo implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(Audio590149.DIALOG_GETTING_TRACK_INFO);
		outer.clearPendingTrackInfo();
		// The old track-info dialog is removed before the fields are set here, and showDialog
		// comes only after all of them.
		outer.removeTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		// The dialog is shown only after every field is filled.
		outer.showDialog(Audio590149.DIALOG_TRACK_INFO);
	}
	
	final Audio590149 outer;
	final AudioItem item;
	
	Audio590149_ShowUntaggedTrackInfo(final Audio590149 audio590149, final AudioItem item) {
		outer = audio590149;
		this.item = item;
	}
}

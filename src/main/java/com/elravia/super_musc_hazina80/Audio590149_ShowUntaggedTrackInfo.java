package com.elravia.super_musc_hazina80;

/**
 * Shows the item's title and description with every other track field blank.
 */
final class Audio590149$18 implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
		outer.handlePausedActivity();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.afterTrackInfoShown();
		outer.showingTrackInfo = true;
		// The dialog is shown only after every field is filled.
		outer.showDialog(2);
	}
	
	final Audio590149 outer;
	final AudioItem item;
	
	Audio590149$18(final Audio590149 audio590149, final AudioItem item) {
		outer = audio590149;
		this.item = item;
	}
}

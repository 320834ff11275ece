/*
 * Runnable bound to one Audio590163 and one AudioItem that opens the track-info dialog without
 * reading any tags.
 */
package com.elravia.super_musc_hazina80;

final class Audio590163_ShowUntaggedTrackInfo implements Runnable {
	final Audio590163 outer;
	
	final AudioItem item;
	
	Audio590163_ShowUntaggedTrackInfo(Audio590163 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	
	@Override
	public final void run() {
		// Shows the item's title and description with every tag field empty, like a lookup that
		// returned no tags.
		outer.removeDialog(Audio590163.PROGRESS_DIALOG);
		outer.clearPendingTrackInfo();
		// The old track-info dialog is removed before the fields change, and all of them are set
		// before showDialog.
		outer.removeTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio590163.TRACK_INFO_DIALOG);
	}
}

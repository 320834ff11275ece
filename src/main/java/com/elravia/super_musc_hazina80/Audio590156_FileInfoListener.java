/*
 * Tag-reading callback for one AudioItem of Audio590156. It closes PROGRESS_DIALOG and clears the
 * pending lookup. It takes title and description from the item and artist, album and year from the
 * tags, then opens TRACK_INFO_DIALOG.
 */
package com.elravia.super_musc_hazina80;

final class Audio590156_FileInfoListener implements TrackInfoListener {
	final Audio590156 outer;
	
	final AudioItem item;
	
	Audio590156_FileInfoListener(Audio590156 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo trackTags) {
		outer.removeDialog(Audio590163.PROGRESS_DIALOG);
		outer.clearPendingTrackInfo();
		
		outer.trackInfoTitle = item.title;
		// Without tags, artist, album and year are set to empty strings so values from a
		// previously shown track are not left behind.
		if (trackTags != null) {
			outer.trackInfoArtist = trackTags.artist;
			outer.trackInfoAlbum = trackTags.album;
			outer.trackInfoYear = trackTags.year;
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
		// The old dialog is removed after showingTrackInfo is set and before showDialog builds the
		// new one.
		outer.removeTrackInfoDialog();
		outer.showDialog(Audio590163.TRACK_INFO_DIALOG);
	}
}

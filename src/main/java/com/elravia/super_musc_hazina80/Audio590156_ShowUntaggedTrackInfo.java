package com.elravia.super_musc_hazina80;

final class Audio590156$18 implements Runnable {
	final Audio590156 outer;
	
	final AudioItem item;
	
	Audio590156$18(Audio590156 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	
	@Override
	public final void run() {
		// Shows the item's title and description with every tag field empty, like a lookup that
		// returned no tags.
		outer.removeDialog(3);
		outer.clearPendingTrackInfo();
		outer.prepareTrackInfoView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

package com.mivorio.dev920356.app1063314;

/**
 * Shows track info from the item's title and description alone, with all metadata fields blanked.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio618066 outer;

	TrackInfoFallbackRunnable(Audio618066 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		// Runs before the fields are set, unlike TrackInfoDialogCallback.
		outer.refreshTrackInfoText();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum  = "";
		outer.trackInfoYear   = "";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		outer.showTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}

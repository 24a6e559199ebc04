/*
 * Shows the track-info dialog for one item after the progress dialog is removed, using only the
 * item's title and description and leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev920356.app1063314;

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
		outer.removeDialog(Audio618066.DIALOG_TRACK_INFO_PROGRESS);
		outer.clearLoadingState();
		// Here the dialog is prepared before the fields are set, while the callback sets them
		// first.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum  = "";
		outer.trackInfoYear   = "";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		outer.showTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio618066.DIALOG_TRACK_INFO);
	}
}

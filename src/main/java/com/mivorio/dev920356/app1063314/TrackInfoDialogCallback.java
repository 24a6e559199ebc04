/*
 * Takes the fetched track details for one audio item, copies them into the track-info fields of
 * the given Audio618066, and swaps its progress dialog for the track-info dialog.
 */
package com.mivorio.dev920356.app1063314;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio618066 outer;

	TrackInfoDialogCallback(Audio618066 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio618066.DIALOG_TRACK_INFO_PROGRESS);
		outer.clearLoadingState();
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so the fields from any earlier lookup
		// are not shown for this item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum  = trackInfo.album;
			outer.trackInfoYear   = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum  = "";
			outer.trackInfoYear   = "";
		}
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		outer.showTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio618066.DIALOG_TRACK_INFO);
	}
}

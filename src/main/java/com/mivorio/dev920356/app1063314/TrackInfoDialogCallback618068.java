/*
 * Receives fetched track info and swaps the progress dialog for the track info dialog. The title
 * and description come from the item, while artist, album and year come from the result, or are
 * blank when it is null.
 */
package com.mivorio.dev920356.app1063314;

final class TrackInfoDialogCallback618068 implements TrackInfoCallback {
	final Audio618068 activity;
	final AudioItem item;
	
	TrackInfoDialogCallback618068(Audio618068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(Audio618068.MODAL_DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, just with empty artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio618068.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio618068.MODAL_DIALOG_TRACK_INFO);
	}
}

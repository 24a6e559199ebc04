/*
 * Runs on the activity when no details are available: it swaps the progress dialog for the track
 * info dialog, showing only the item's title and description with artist, album, year and
 * shoutcast blanked.
 */
package com.mivorio.dev920356.app1063314;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	final Audio618068 activity;
	final AudioItem item;
	
	ShowEmptyTrackInfoRunnable(Audio618068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
    public final void run() {
		activity.removeDialog(Audio618068.MODAL_DIALOG_GETTING_TRACK_INFO);
		activity.resetTrackInfoState();
		activity.prepareTrackInfoDialog();
		{
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			Audio618068.updateTrackInfoViews(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(Audio618068.MODAL_DIALOG_TRACK_INFO);
		}
	}
}

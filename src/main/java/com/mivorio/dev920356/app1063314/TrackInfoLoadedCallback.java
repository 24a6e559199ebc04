package com.mivorio.dev920356.app1063314;

/**
 * Shows the track info dialog of an {@link AudioItem} once its {@link TrackInfo} has been loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio618067 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio618067 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio618067.MODAL_DIALOG_GETTING_TRACK_INFO);
        owner.clearLoadingState();

        owner.trackInfoTitle = item.title;
        // A null info clears artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled. ShowTrackInfoRunnable618067
        // does it the other way round.
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio618067.MODAL_DIALOG_TRACK_INFO);
    }
}

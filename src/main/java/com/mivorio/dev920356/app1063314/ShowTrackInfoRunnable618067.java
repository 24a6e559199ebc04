/*
 * Closes the owner's getting-track-info dialog and clears its loading state, then shows the track
 * info dialog with only the item's title and description; artist, album, year and shoutcast are
 * set to empty strings.
 */
package com.mivorio.dev920356.app1063314;

/**
 * Shows the track info dialog of an {@link AudioItem} without any fetched track info.
 */
final class ShowTrackInfoRunnable618067 implements Runnable {
    final Audio618067 owner;
    final AudioItem item;

    ShowTrackInfoRunnable618067(Audio618067 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio618067.MODAL_DIALOG_GETTING_TRACK_INFO);
        owner.clearLoadingState();
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        // Set to true only after updateTrackInfoFields has filled in the new values.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio618067.MODAL_DIALOG_TRACK_INFO);
    }
}

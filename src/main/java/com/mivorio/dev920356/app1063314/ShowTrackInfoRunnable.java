/*
 * Fills the owner's track-info fields from the item's title and description alone, blanking
 * artist, album, year and stream fields, then removes dialog 3, refreshes the fields and shows
 * dialog 2.
 */
package com.mivorio.dev920356.app1063314;

final class ShowTrackInfoRunnable implements
        Runnable {
    final Audio617594 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(
            Audio617594 owner,
            AudioItem item)
    {
        this.owner = owner; 
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearLoadingState();
        // Here the dialog is prepared before the fields are filled.
        owner.prepareTrackDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

package com.mivorio.dev920356.app1063314;

final class ShowTrackInfoCallback implements
        TrackInfoCallback
{
    final Audio617594 owner;
    final AudioItem item;

    ShowTrackInfoCallback(
            Audio617594 owner,
            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * When info is null the fields are blanked. The stream section is always blank. Fields are set and
     * refreshed before the dialog is prepared and shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed and the progress dismissed before dialog 2 opens.
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackDialog();
        owner.showDialog(2);
    }
}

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
     * When info is null the fields are blanked. The genre is always blank. Fields are set and
     * refreshed before the dialog is prepared and shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed and the progress dismissed before dialog 2 opens.
        owner.removeDialog(3);
        owner.dismissProgress();
        owner.itemName = item.name;
        if (info != null) {
            owner.trackTitle = info.title;
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
        }
        else {
            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";
        }
        owner.trackGenre = "";
        owner.itemUrl = item.url;
        owner.refreshTrackFields();
        owner.infoReady = true;
        owner.prepareTrackDialog();
        owner.showDialog(2);
    }
}

package com.mivorio.dev920356.app1063314;

/**
 * Passes the result of fetching the track info of an {@link AudioItem} on to its
 * {@link Audio618067}.
 */
final class TrackInfoFetchListener implements Fetcher.ProgressListener {
    final Audio618067 owner;
    final AudioItem item;

    TrackInfoFetchListener(Audio618067 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int responseCode) {
        // Only codes -3 and -1 keep the stream's uri on the owner. Other codes leave lastBadHtml as
        // it was.
        if (responseCode == Fetcher.ERROR_MALFORMED || responseCode == Fetcher.ERROR_UNREACHABLE) {
            owner.lastBadHtml = uri;
        }
    }
}

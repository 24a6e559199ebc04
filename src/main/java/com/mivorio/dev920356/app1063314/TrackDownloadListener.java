package com.mivorio.dev920356.app1063314;

/**
 * Forwards download events for one item to its owner.
 */
final class TrackDownloadListener implements Fetcher.ProgressListener {
	final Audio617594 owner;
	final AudioItem item;

	TrackDownloadListener(
			Audio617594 owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only -3 and -1 record the url in lastBadHtml. Every other value is ignored here.
		if (code == Fetcher.ERROR_MALFORMED || code == Fetcher.ERROR_UNREACHABLE) {
			owner.lastBadHtml = url;
		}
	}
}

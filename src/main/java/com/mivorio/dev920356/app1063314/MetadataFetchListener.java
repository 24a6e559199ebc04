package com.mivorio.dev920356.app1063314;

/**
 * Shows fetched metadata for the item. On failure, keeps the uri only for error codes -3 and -1.
 */
final class MetadataFetchListener implements Fetcher.ProgressListener {
	final Audio618068 activity;
	final AudioItem item;
	
	MetadataFetchListener(Audio618068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(final DownloadResult metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String uri, final int error) {
		if (error == Fetcher.ERROR_MALFORMED || error == Fetcher.ERROR_UNREACHABLE) {
			activity.lastBadHtml = uri;
		}
	}
}

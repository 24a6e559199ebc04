/*
 * Relays the result of a fetch for one audio item: a completed download goes to showTrackInfo, and
 * some errors record the uri in lastBadHtml.
 */
package com.mivorio.dev920356.app1063314;

import com.mivorio.dev920356.app1063314.Fetcher.ProgressListener;

final class TrackInfoProgressListener implements ProgressListener {
	final AudioItem item;
	final Audio618066 outer;

	TrackInfoProgressListener(Audio618066 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onComplete(DownloadResult res) {
		outer.showTrackInfo(item, res);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the uri; other errors are ignored.
		if (code == Fetcher.ERROR_MALFORMED || code == Fetcher.ERROR_UNREACHABLE) {
			outer.lastBadHtml = uri;
		}
	}
}

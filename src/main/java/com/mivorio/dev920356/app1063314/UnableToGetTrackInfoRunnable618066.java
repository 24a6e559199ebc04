/*
 * Runs on behalf of an Audio618066 screen and acts only on that screen's dialogs and a toast in
 * its context.
 */
package com.mivorio.dev920356.app1063314;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast.
 */
final class UnableToGetTrackInfoRunnable618066 implements Runnable {
	final Audio618066 outer;

	UnableToGetTrackInfoRunnable618066(Audio618066 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removed, not just dismissed, so the screen builds that dialog anew next time.
		outer.removeDialog(Audio618066.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, com.mivorio.dev920356.app1063314.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

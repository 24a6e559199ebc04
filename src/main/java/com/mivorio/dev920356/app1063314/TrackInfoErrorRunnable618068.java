/*
 * Runs on the activity when track info cannot be fetched: it closes the progress dialog and shows
 * a long toast instead.
 */
package com.mivorio.dev920356.app1063314;

import android.widget.Toast;

final class TrackInfoErrorRunnable618068 implements Runnable {
	final Audio618068 activity;
	
	TrackInfoErrorRunnable618068(Audio618068 activity) {
		this.activity = activity;
	}
	
	@Override
    public final void run() {
		activity.removeDialog(Audio618068.MODAL_DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

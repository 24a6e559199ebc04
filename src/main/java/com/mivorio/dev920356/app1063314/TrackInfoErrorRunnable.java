package com.mivorio.dev920356.app1063314;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio618067 owner;

    TrackInfoErrorRunnable(Audio618067 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Unlike the success paths, this does not call clearLoadingState.
        owner.removeDialog(Audio618067.MODAL_DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

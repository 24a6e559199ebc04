/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched,
 * using the owner as the toast's Context.
 */
package com.mivorio.dev920356.app1063314;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements
        Runnable {
    final Audio617594 owner;

    UnableToGetTrackInfoRunnable(
            Audio617594 owner)
    {
        this.owner = owner; 
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}

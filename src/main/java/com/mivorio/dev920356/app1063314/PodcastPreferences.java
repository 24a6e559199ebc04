/*
 * Reads the stored stream type and falls back to STREAM when the key was never set.
 */
package com.mivorio.dev920356.app1063314;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player's settings in the app's default preferences.
 */
public final class PodcastPreferences {
    public static PlayerStreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", null);
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
        return name == null ? PlayerStreamType.STREAM : PlayerStreamType.valueOf(name);
    }
}

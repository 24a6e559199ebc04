/*
 * Asks an activity to load its delayed ads once AdSettings reports that delayed ads should load;
 * the check runs each time a country result arrives.
 */
package com.mivorio.dev920356.app1063314;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ConsentHelper {
    public static void startAdsIfReady(MivorioActivity activity) {
        isEuCountry(activity);
        if (AdSettings.shouldLoadDelayedAds()) {
            activity.onDelayedAdLoad();
        }
    }

    /**
     * Reads the flag that the country callback saves under eu_country, and gives false when it was
     * never stored.
     */
    private static boolean isEuCountry(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eu_country", false);
    }
}

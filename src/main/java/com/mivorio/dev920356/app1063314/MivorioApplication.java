package com.mivorio.dev920356.app1063314;

import android.app.Application;

/**
 * The app. It keeps whether the user's country, as EuCountryCallback resolves it, is in the EU.
 */
public class MivorioApplication extends Application {
    private static boolean euCountry;

    public static void setEuCountry(boolean inEu) {
        euCountry = inEu;
    }
}

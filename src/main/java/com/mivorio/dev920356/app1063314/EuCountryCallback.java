/*
 * Takes a resolved country code, decides whether it belongs to a fixed set of EU-related codes,
 * and passes that one flag to shared preferences, the application and AdSettings. Only after every
 * store is updated does it ask ConsentHelper to start ads, so anything that runs during that call
 * sees the new value. Outside-EU is always set as the exact opposite of the EU flag.
 */
package com.mivorio.dev920356.app1063314;

import android.preference.PreferenceManager;

import java.util.Locale;

final class EuCountryCallback implements CountryCallback {
    final MivorioActivity activity;

    EuCountryCallback(MivorioActivity mivorioActivity) {
        this.activity = mivorioActivity;
    }

    @Override
    public final void onCountryResolved(String countryCode) {
        String code = null;
        boolean inEu = false;
        // Only two-letter codes are checked; a null code or a code of any other length leaves inEu
        // false and is stored as outside the EU.
        boolean isTwoLetterCode = countryCode != null && countryCode.length() == 2;
        if (isTwoLetterCode) {
            // Uppercasing with Locale.US lets "de" match "DE" whatever the device locale is.
            code = countryCode.toUpperCase(Locale.US);
            inEu = "BE".equals(code) || "BG".equals(code) || "CZ".equals(code) || "DK".equals(code) || "DE".equals(code) || "EE".equals(code) || "IE".equals(code) || "GR".equals(code) || "ES".equals(code) || "FR".equals(code) || "HR".equals(code) || "IT".equals(code) || "CY".equals(code) || "LV".equals(code) || "LT".equals(code) || "LU".equals(code) || "HU".equals(code) || "MT".equals(code) || "NL".equals(code) || "AT".equals(code) || "PL".equals(code) || "PT".equals(code) || "RO".equals(code) || "SI".equals(code) || "SK".equals(code) || "FI".equals(code) || "SE".equals(code) || "UK".equals(code) || "GB".equals(code) || "EU".equals(code);
        }
        PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putBoolean("eu_country", inEu).apply();
        MivorioApplication.setEuCountry(inEu);
        AdSettings.setEuCountry(inEu);
        AdSettings.setOutsideEu(!inEu);
        ConsentHelper.startAdsIfReady(this.activity);
    }
}

package com.mivorio.dev920356.app1063314;

/** Hears the device's country once it is resolved: a two-letter code, or null when unknown. */
interface CountryCallback {
    void onCountryResolved(String countryCode);
}

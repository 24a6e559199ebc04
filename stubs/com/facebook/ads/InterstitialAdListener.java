// Stand-in: part of a plain replacement for the Facebook Audience Network SDK (see Ad.java).
package com.facebook.ads;

/** What an interstitial reports besides its load: shown, and closed by the user. */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}

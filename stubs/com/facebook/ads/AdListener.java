// Stand-in: part of a plain replacement for the Facebook Audience Network SDK (see Ad.java).
package com.facebook.ads;

/** What an ad reports about its load. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

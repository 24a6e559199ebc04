/*
 * Keeps a single Audience Network interstitial and an expiry time, stored in private shared
 * preferences, that sets how long the loaded ad may be shown. initializeInterstitial discards any
 * earlier ad, starts a new load and writes the deadline. The listener marks the ad loaded and
 * tears it down on an error or on dismissal. isReadyToShow and showInterstitial both check the
 * deadline and destroy the ad once it has passed. A stored expiry of -1 means no deadline.
 */
package com.mivorio.dev920356.app1063314;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public final class FacebookInterstitialHelper extends InterstitialHelperBase {
    /**
     * Set only by the load callback for the current ad and reset by destroyAd; isReadyToShow also
     * requires the SDK's own loaded state.
     */
    boolean adLoaded;
    private String adId = null;
    /**
     * 2,700,000 ms is 45 minutes, counted from the start of the load.
     */
    private final long expirationMillis = 2700000;
    private final String expirationKey = "fanInterstitialAdExpiration";
    private final String prefsName = "com.mivorio.dev920356.app1063314.fan_interstitial";
    InterstitialAd interstitialAd;

    public FacebookInterstitialHelper(String adId) {
        this.adId = adId;
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final boolean isReadyToShow(Context context) {
        if (this.interstitialAd != null) {
            // All three must hold: the callback has fired, the SDK reports the ad as loaded, and
            // the deadline has not passed.
            if (this.adLoaded && this.interstitialAd.isAdLoaded() && !isExpired(context)) {
                return true;
            }
            // If any check fails, the ad is torn down and the deadline cleared, so later calls
            // return false until the interstitial is created again.
            destroyAd();
            clearExpiration(context);
        }
        return false;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        if (activity != null) {
            // Any earlier ad is released and its deadline cleared first, so an old expiry cannot
            // apply to the new ad.
            destroyAd();
            clearExpiration(activity.getApplicationContext());
            this.interstitialAd = new InterstitialAd(activity, this.adId);
            if (this.interstitialAd != null) {
                this.interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public final void onAdClicked(Ad ad) {
                    }

                    @Override
                    public final void onAdLoaded(Ad ad) {
                        // Matching by identity keeps a callback from a replaced ad from marking
                        // the new one as loaded.
                        if (FacebookInterstitialHelper.this.interstitialAd != null && ad == FacebookInterstitialHelper.this.interstitialAd) {
                            FacebookInterstitialHelper.this.adLoaded = true;
                        }
                    }

                    @Override
                    public final void onError(Ad ad, AdError adError) {
                        // The ad is destroyed before the base is told, so a retry starts without
                        // the failed instance.
                        FacebookInterstitialHelper.this.destroyAd();
                        FacebookInterstitialHelper.this.onInterstitialLoadFailed();
                    }

                    @Override
                    public final void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public final void onInterstitialDismissed(Ad ad) {
                        // The ad is destroyed on dismissal, so it cannot be shown twice; the
                        // static notification runs before this helper's close handling.
                        FacebookInterstitialHelper.this.destroyAd();
                        InterstitialHelperBase.notifyInterstitialDismissed();
                        FacebookInterstitialHelper.this.onInterstitialClosed();
                    }

                    @Override
                    public final void onLoggingImpression(Ad ad) {
                    }
                });
                this.interstitialAd.loadAd();
                // The deadline is written when the load starts, not when it ends; a load started
                // at time T expires at T + 2,700,000.
                SharedPreferences.Editor edit = activity.getApplicationContext().getSharedPreferences("com.mivorio.dev920356.app1063314.fan_interstitial", Context.MODE_PRIVATE).edit();
                edit.putLong("fanInterstitialAdExpiration", System.currentTimeMillis() + expirationMillis);
                edit.apply();
            }
            return this.interstitialAd != null;
        }
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        // An expired ad is torn down and not shown, and the call returns false even if the SDK
        // still holds the ad.
        if (isExpired(activity.getApplicationContext())) {
            destroyAd();
            clearExpiration(activity.getApplicationContext());
        } else if (this.interstitialAd != null && this.interstitialAd.isAdLoaded()) {
            boolean show = this.interstitialAd.show();
            if (show) {
                onInterstitialShown(activity);
            }
            return show;
        }
        return false;
    }

    @Override
    protected final int getPlacementType() {
        return AdPlacements.FACEBOOK_INTERSTITIAL;
    }

    @Override
    protected final void destroyAd() {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }
        this.adLoaded = false;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        destroyAd();
    }

    private static boolean isExpired(Context context) {
        // -1 is both the default and the cleared value; for example, a stored 2,701,000 counts as
        // expired from 2,701,001 on.
        long expiration = context.getSharedPreferences("com.mivorio.dev920356.app1063314.fan_interstitial", Context.MODE_PRIVATE).getLong("fanInterstitialAdExpiration", -1);
        return expiration > -1 && System.currentTimeMillis() > expiration;
    }

    private static void clearExpiration(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("com.mivorio.dev920356.app1063314.fan_interstitial", Context.MODE_PRIVATE).edit();
        edit.putLong("fanInterstitialAdExpiration", -1);
        edit.apply();
    }
}

package com.mivorio.dev920356.app1063314;

import android.app.Activity;
import android.content.Context;

/**
 * The base of the interstitial helpers. AdSettings drives them through isEnabled, isReadyToShow,
 * initializeInterstitial, showInterstitial and onActivityDestroyed. A helper that has no ad of its
 * own answers through the names that these fall back to (isAdEnabled, canShowInContext,
 * getAdPriority, resetState); the rest answer that nothing loads or shows.
 */
public abstract class InterstitialHelperBase {
    protected boolean isEnabled() {
        return isAdEnabled();
    }

    protected boolean isAdEnabled() {
        return false;
    }

    protected boolean isReadyToShow(Context context) {
        return canShowInContext(context);
    }

    protected boolean canShowInContext(Context context) {
        return false;
    }

    protected boolean canShowOnActivity(Activity activity) {
        return false;
    }

    protected boolean isActivityExcluded(Activity activity) {
        return false;
    }

    protected boolean initializeInterstitial(Activity activity) {
        return false;
    }

    protected boolean showInterstitial(Activity activity) {
        return false;
    }

    protected int getPlacementType() {
        return getAdPriority();
    }

    protected int getAdPriority() {
        return 0;
    }

    protected void destroyAd() {
        resetState();
    }

    protected void resetState() {
    }

    protected void onActivityDestroyed(Activity activity) {
        destroyAd();
    }

    // Hooks that a helper calls as its ad fails to load, shows, or is closed.
    protected void onInterstitialLoadFailed() {
    }

    protected void onInterstitialShown(Context context) {
    }

    protected void onInterstitialClosed() {
    }

    static void notifyInterstitialDismissed() {
    }
}

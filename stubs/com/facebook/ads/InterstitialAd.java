// Stand-in: part of a plain replacement for the Facebook Audience Network SDK (see Ad.java).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad. loadAd() marks it loaded and reports onAdLoaded through the main looper;
 * show() reports onInterstitialDisplayed once it is loaded. A destroyed ad reports nothing.
 */
public class InterstitialAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    loaded = true;
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    public boolean show() {
        if (!isAdLoaded()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    /**
     * Stand-in only, the device's part (a test calls it): the user closes the shown ad, which
     * reports onInterstitialDismissed.
     */
    public void dismiss() {
        if (!destroyed && listener != null) {
            listener.onInterstitialDismissed(this);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}

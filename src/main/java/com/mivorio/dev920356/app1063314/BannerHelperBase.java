package com.mivorio.dev920356.app1063314;

import android.app.Activity;
import android.view.View;

/**
 * The base of the banner helpers. AdSettings inflates a helper's layout into a screen's ad layout
 * and has the helper load its banner there; the helper reports the result to bannerListener.
 */
public abstract class BannerHelperBase {
    /** Hears whether the banner loaded, or failed in the view that loadBanner was given. */
    interface BannerListener {
        void onBannerLoaded();

        void onBannerFailed(Activity activity, View view);
    }

    BannerListener bannerListener;

    protected abstract boolean isBannerEnabled();

    protected abstract int getLayoutResId();

    protected abstract boolean loadBanner(Activity activity, View view);

    protected abstract void onActivityDestroyed(Activity activity);
}

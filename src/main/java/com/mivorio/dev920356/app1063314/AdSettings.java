package com.mivorio.dev920356.app1063314;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The app's ads. Until EuCountryCallback has told whether the device's country is in the EU, a
 * screen's content ad waits (delayed ads) and loads when ConsentHelper calls the screen's
 * onDelayedAdLoad. The helpers are made once, with the ad unit ids of the resources.
 */
public final class AdSettings {
    static boolean euCountry;
    static boolean outsideEu;
    static boolean delayedAds;
    static BannerHelperBase bannerHelper;
    static InterstitialHelperBase[] interstitialHelpers;
    /** The screen that loaded the interstitials, which they show over. */
    private static WeakReference<Activity> interstitialActivity = new WeakReference<>(null);

    static void setEuCountry(boolean inEu) {
        euCountry = inEu;
    }

    static void setOutsideEu(boolean notInEu) {
        outsideEu = notInEu;
    }

    /** Whether a content ad waited for the country; the answer is given once. */
    static boolean shouldLoadDelayedAds() {
        boolean due = delayedAds;
        delayedAds = false;
        return due;
    }

    /** The content banner into a screen's ad layout, or later when the country is not known yet. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (!euCountry && !outsideEu) {
            delayedAds = true;
            return;
        }
        createHelpers(activity);
        if (adLayout != null && bannerHelper.isBannerEnabled()) {
            View view = activity.getLayoutInflater().inflate(bannerHelper.getLayoutResId(), adLayout, false);
            adLayout.addView(view);
            bannerHelper.loadBanner(activity, view);
        }
    }

    /** Loads the enabled interstitials, to show over the given screen. */
    static void loadInterstitials(Activity activity) {
        createHelpers(activity);
        interstitialActivity = new WeakReference<>(activity);
        for (InterstitialHelperBase helper : interstitialHelpers) {
            if (helper.isEnabled()) {
                helper.initializeInterstitial(activity);
            }
        }
    }

    /**
     * A screen that comes back refreshes the ads: an interstitial that is loaded and not expired is
     * shown; one that is gone (shown, failed or expired) is loaded anew.
     */
    public static void refresh() {
        Activity activity = interstitialActivity.get();
        if (activity == null) {
            return;
        }
        for (InterstitialHelperBase helper : interstitialHelpers) {
            if (!helper.isEnabled()) {
                continue;
            }
            if (helper.isReadyToShow(activity)) {
                helper.showInterstitial(activity);
            } else {
                helper.initializeInterstitial(activity);
            }
        }
    }

    /** Releases the screen's banner, and the interstitials when they belong to that screen. */
    static void onActivityDestroyed(Activity activity) {
        if (bannerHelper != null) {
            bannerHelper.onActivityDestroyed(activity);
        }
        if (activity == interstitialActivity.get()) {
            for (InterstitialHelperBase helper : interstitialHelpers) {
                helper.onActivityDestroyed(activity);
            }
            interstitialActivity.clear();
        }
    }

    static LinearLayout getAdLayout(Activity activity) {
        return (LinearLayout) activity.findViewById(R.id.contentAdLayout);
    }

    /** The ad layout's set height in dp; negative for wrap_content or match_parent. */
    static int getAdHeight(LinearLayout adLayout) {
        return (int) (adLayout.getLayoutParams().height / adLayout.getResources().getDisplayMetrics().density);
    }

    private static void createHelpers(Activity activity) {
        if (bannerHelper != null) {
            return;
        }
        bannerHelper = new FacebookBannerHelper(activity.getString(R.string.facebook_banner_ad_id));
        bannerHelper.bannerListener = new BannerHelperBase.BannerListener() {
            @Override
            public void onBannerLoaded() {
                // The banner already stands in its ad layout.
            }

            @Override
            public void onBannerFailed(Activity activity, View view) {
                // No other banner to fall back on: the failed one's layout leaves the screen.
                ViewGroup adLayout = (ViewGroup) view.getParent();
                if (adLayout != null) {
                    adLayout.removeView(view);
                }
            }
        };
        interstitialHelpers = new InterstitialHelperBase[] {
                new FacebookInterstitialHelper(activity.getString(R.string.facebook_interstitial_ad_id)),
                new InterstitialHelper()};
    }
}

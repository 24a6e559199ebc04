/*
 * Shows an Audience Network banner inside the adHeader container of a layout supplied by the base
 * class. loadBanner picks a banner height, adds a new AdView to that container and starts loading
 * with this helper as listener. Load callbacks are passed to the shared banner listener only when
 * they come from the current AdView. On an error that view is destroyed and the failure is
 * reported with the stored activity and parent view. When an activity is destroyed, the helper
 * releases the banner it finds in that activity's header and drops its activity reference if that
 * is the same activity.
 */
package com.mivorio.dev920356.app1063314;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class FacebookBannerHelper extends BannerHelperBase implements AdListener {
    private Activity activity;
    private String adId;
    private AdView adView;
    private View parentView;

    public FacebookBannerHelper(String adId) {
        this.adId = adId;
    }

    @Override
    protected final boolean isBannerEnabled() {
        return true;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.facebook_audience_network_layout;
    }

    @Override
    protected final boolean loadBanner(Activity activity, View view) {
        // The activity and view are stored before any early return, so onError can still report
        // the parent view later.
        this.activity = activity;
        this.parentView = view;
        if (view != null) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.adHeader);
            if (linearLayout != null) {
                // The default is the 50 banner. A measured height of 1 to 50 keeps it, anything
                // taller (for example 90) picks the 90 banner, and zero or a negative height keeps
                // the default.
                AdSize adSize = AdSize.BANNER_HEIGHT_50;
                if (activity != null) {
                    LinearLayout adLayout = AdSettings.getAdLayout(activity);
                    if (adLayout != null) {
                        int adHeight = AdSettings.getAdHeight(adLayout);
                        if (adHeight > 0) {
                            adSize = adHeight <= 50 ? AdSize.BANNER_HEIGHT_50 : AdSize.BANNER_HEIGHT_90;
                        }
                    }
                }
                this.adView = new AdView(activity, this.adId, adSize);
                if (this.adView != null) {
                    // The fixed id gives the banner a known view id inside the header container.
                    this.adView.setId(R.id.adView);
                    linearLayout.addView(this.adView);
                    // The listener is set before loadAd, so the load callbacks reach this helper.
                    this.adView.setAdListener(this);
                    this.adView.loadAd();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected final void onActivityDestroyed(Activity activity) {
        if (activity != null) {
            // The last AdView child of the ad header is the banner to release
            AdView bannerFromActivity = null;
            LinearLayout adHeader = (LinearLayout) activity.findViewById(R.id.adHeader);
            if (adHeader != null) {
                int childCount = adHeader.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = adHeader.getChildAt(i);
                    if (child instanceof AdView) {
                        bannerFromActivity = (AdView) child;
                    }
                }
            }
            if (bannerFromActivity != null) {
                bannerFromActivity.removeAllViews();
                bannerFromActivity.destroy();
            }
            // The reference is cleared only when the destroyed activity is the one that loaded the
            // banner; if another activity is destroyed, the stored one is kept.
            if (activity == this.activity) {
                this.activity = null;
                return;
            }
        }
    }

    @Override
    public final void onAdClicked(Ad ad) {
    }

    @Override
    public final void onAdLoaded(Ad ad) {
        // The identity check ignores callbacks from any AdView other than the current one, for
        // example one that was replaced by a later loadBanner.
        if (ad == this.adView && bannerListener != null) {
            bannerListener.onBannerLoaded();
        }
    }

    @Override
    public final void onError(Ad ad, AdError adError) {
        // The failed view is destroyed and set to null, so no later callback matches it. The
        // failure is reported only when a parent view was recorded.
        if (ad == this.adView) {
            if (this.adView != null) {
                this.adView.destroy();
                this.adView = null;
            }
            if (this.parentView != null) {
                if (bannerListener != null) {
                    bannerListener.onBannerFailed(this.activity, this.parentView);
                }
            }
        }
    }

    @Override
    public final void onLoggingImpression(Ad ad) {
    }
}

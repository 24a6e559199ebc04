/*
 * Robolectric tests of ad setup. They cover how the SIM country check sets the EU flags and the
 * content banner, how the banner is released, and when an interstitial shows. AdSettings keeps its
 * state in static fields, so each test and loop pass resets them before it starts an activity.
 */
package com.mivorio.dev920356.app1063314;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import com.facebook.ads.AdError;
import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The fields are static, so values set by one test or loop pass would otherwise carry into the
     * next.
     */
    @Before
    public void countryNotKnownYet() {
        AdSettings.euCountry = false;
        AdSettings.outsideEu = false;
        AdSettings.delayedAds = false;
    }

    /**
     * The SIM country is set before setup because the activity checks it while starting. Idling
     * the main looper then runs the work posted during setup before the asserts.
     */
    private static MainActivity startIn(String country) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The banner is the first child of the adHeader view, which sits inside the ad layout's first
     * child.
     */
    private static AdView banner(LinearLayout adLayout) {
        return (AdView) adHeader(adLayout).getChildAt(0);
    }

    private static LinearLayout adHeader(LinearLayout adLayout) {
        return (LinearLayout) adLayout.getChildAt(0).findViewById(R.id.adHeader);
    }

    @Test
    public void theCountryCheckStoresTheFlagAndLoadsTheDelayedAds() {
        // "de" is checked as an EU country and "us" as one outside it.
        String[] countries = {"de", "us"};
        for (String country : countries) {
            countryNotKnownYet();
            MainActivity activity = startIn(country);
            boolean inEu = country.equals("de");
            // The default is the opposite of the expected value, so the assert fails if nothing
            // was stored.
            assertEquals(inEu, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("eu_country", !inEu));
            assertEquals(inEu, AdSettings.euCountry);
            assertEquals(!inEu, AdSettings.outsideEu);
            LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
            // Exactly one content ad view in the layout and one banner in its header, even after
            // the delayed load.
            assertEquals(1, adLayout.getChildCount());
            assertEquals(1, adHeader(adLayout).getChildCount());
            assertTrue(((FacebookInterstitialHelper) AdSettings.interstitialHelpers[0]).adLoaded);
        }
        // Once the country is known a screen loads its content ad at once, and only once.
        MainActivity next = startIn("us");
        // The country is already known from the loop, so this screen starts with delayedAds off.
        assertFalse(AdSettings.delayedAds);
        assertEquals(1, ((LinearLayout) next.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void theBannerLandsInTheAdLayoutAndIsReleasedOnFailureAndOnDestroy() {
        // Set beforehand so the screen loads its banner without waiting on the country check.
        AdSettings.outsideEu = true;
        MainActivity failing = startIn("us");
        LinearLayout adLayout = (LinearLayout) failing.findViewById(R.id.contentAdLayout);
        AdView adView = banner(adLayout);
        assertEquals(R.id.adView, adView.getId());
        assertEquals(1, adView.getChildCount());
        ((FacebookBannerHelper) AdSettings.bannerHelper).onError(adView, new AdError(1001, "No fill"));
        assertEquals(0, adLayout.getChildCount());

        // Kept as a controller so the activity's destroy can be driven, which must empty the
        // banner.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        adView = banner((LinearLayout) controller.get().findViewById(R.id.contentAdLayout));
        assertEquals(1, adView.getChildCount());
        controller.destroy();
        assertEquals(0, adView.getChildCount());
    }

    @Test
    public void anInterstitialShowsOnlyWhenLoadedAndNotExpiredAndIsDroppedWhenExpiredOrDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookInterstitialHelper helper = new FacebookInterstitialHelper("placement");
        helper.initializeInterstitial(activity);
        // Fails before idling because the load has not finished yet.
        assertFalse(helper.showInterstitial(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isReadyToShow(activity));
        assertTrue(helper.showInterstitial(activity));
        // Dismissing drops the ad: the helper clears interstitialAd and adLoaded.
        helper.interstitialAd.dismiss();
        assertNull(helper.interstitialAd);
        assertFalse(helper.adLoaded);

        helper.initializeInterstitial(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // An expiration 1 ms in the past makes the next show refuse the loaded ad and drop it.
        activity.getSharedPreferences("com.mivorio.dev920356.app1063314.fan_interstitial", 0).edit()
                .putLong("fanInterstitialAdExpiration", System.currentTimeMillis() - 1).apply();
        assertFalse(helper.showInterstitial(activity));
        assertNull(helper.interstitialAd);
    }
}

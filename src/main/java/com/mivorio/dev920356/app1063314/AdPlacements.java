package com.mivorio.dev920356.app1063314;

/** The placement type of each interstitial helper, as getPlacementType() reports it. */
final class AdPlacements {
    static final int FACEBOOK_INTERSTITIAL = 1;
    /** The type of the generic InterstitialHelper, which never shows an ad. */
    static int interstitialPriority = 0;
}

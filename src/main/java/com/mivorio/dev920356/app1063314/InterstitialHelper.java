/*
 * Supplies answers for an InterstitialHelperBase: every enablement and display check returns
 * false, no activity is excluded, resetState has nothing to clear, and the priority is read from
 * AdPlacements.interstitialPriority on each call.
 */
package com.mivorio.dev920356.app1063314;

import android.app.Activity;
import android.content.Context;

public final class InterstitialHelper extends InterstitialHelperBase {
	@Override
	protected final boolean isAdEnabled() {
		return false;
	}

	@Override
	protected final boolean canShowOnActivity(final Activity activity) {
		return false;
	}

	@Override
	protected final boolean canShowInContext(final Context context) {
		return false;
	}

	@Override
	protected final int getAdPriority() {
		return AdPlacements.interstitialPriority;
	}

	@Override
	protected final boolean isActivityExcluded(final Activity activity) {
		return false;
	}

	@Override
	protected final void resetState() {
	}
}

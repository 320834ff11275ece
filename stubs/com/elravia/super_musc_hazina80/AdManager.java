/*
 * Stand-in for the ad network, which is not rebuilt here: it loads no ad, and leaves the ad
 * container empty and out of the way.
 */
package com.elravia.super_musc_hazina80;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would load a banner into container (which may be null); it empties and hides it.
	 */
	public static void loadAd(Context context, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Would reset the ad network's state; there is none.
	 */
	public static void reset() {
	}
}

/*
 * Screens call loadContentAd with their ad container, which is only collapsed with GONE so it
 * takes no layout space. A null container is ignored, and refresh has no effect.
 */
package com.evvezo.droid.lagu.india;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build has none of: the ad container stays hidden and a
 * refresh does nothing.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would fill the screen's ad container; here it hides it.
	 */
	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Would start a new ad session.
	 */
	public static void refresh() {
	}
}

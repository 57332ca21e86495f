/*
 * Two static calls the screens make for their ad layout: loading empties the layout and never adds
 * a view, and refreshing has no effect.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network. The screens load a content ad into their ad layout and refresh it
 * when they come back; there is no ad network to talk to here, so the layout is left empty and a
 * refresh does nothing.
 */
final class AdManager {
	private AdManager() {
	}

	/** Leaves the screen's ad layout empty. */
	static void loadContentAd(Activity activity, LinearLayout adLayout) {
		// A null layout is skipped instead of failing.
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	/** Nothing to refresh without an ad network. */
	static void refresh() {
	}
}

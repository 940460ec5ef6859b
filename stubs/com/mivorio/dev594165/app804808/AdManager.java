package com.mivorio.dev594165.app804808;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here: it loads no ads and shows nothing, so the
 * screens' banner container stays empty and hidden.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load the content banner into the layout; the stand-in hides the empty container. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
		layout.removeAllViews();
		layout.setVisibility(View.GONE);
	}

	/** Would refresh the ads after the screen restarts; there are none here. */
	public static void refresh() {
	}
}

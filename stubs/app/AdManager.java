package com.tallarix.wardamusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad and hides the space
 * the screen keeps for one.
 */
final class AdManager {

	private AdManager() {
	}

	static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void resume() {
	}

}

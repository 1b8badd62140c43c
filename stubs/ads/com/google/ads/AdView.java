/*
 * Stand-in for the AdMob SDK's banner view (an ad service, not rebuilt here). It shows a plain
 * grey box of the banner's size and sends nothing anywhere.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setBackgroundColor(Color.LTGRAY);
		setLayoutParams(new LinearLayout.LayoutParams(adSize.width, adSize.height));
	}

	/** Loads nothing: the stand-in has no ad to show. */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}

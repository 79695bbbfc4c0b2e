/*
 * Stand-in for the Smart AdServer display SDK (com.smartadserver.android.library), which no
 * registry serves. Only the members the app calls; it serves no ad.
 */
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

/**
 * A full screen ad view.
 */
public class SASInterstitialView extends SASAdView {

	public SASInterstitialView(Context context) {
		super(context);
	}
}

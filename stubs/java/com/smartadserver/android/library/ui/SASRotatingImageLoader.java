/*
 * Stand-in for the Smart AdServer display SDK (com.smartadserver.android.library), which no
 * registry serves. Only the members the app calls; it serves no ad.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinning indicator shown while an ad loads.
 */
public class SASRotatingImageLoader extends ProgressBar {

	public SASRotatingImageLoader(Context context) {
		super(context);
	}
}

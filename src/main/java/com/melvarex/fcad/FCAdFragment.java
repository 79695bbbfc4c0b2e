/*
 * Builds the full-screen ad view: onCreateView inflates the interstitial layout, passes it the
 * listener set beforehand and any ad object given at construction, and shows the close button.
 */
package com.melvarex.fcad;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Full-screen ad: an FCAdView showing the ad object's image, with its close button.
 */
public class FCAdFragment extends Fragment {

	private FCAdObject fcAdObject;
	private FCAdViewListener fcAdViewListener;

	/**
	 * Empty constructor the framework uses when it recreates the fragment; fcAdObject is then
	 * null, hence the check in onCreateView.
	 */
	public FCAdFragment() {
	}

	public FCAdFragment(FCAdObject fcAdObject) {
		this.fcAdObject = fcAdObject;
	}

	/**
	 * Call before onCreateView, which reads this field only once.
	 */
	public void setFCAdViewListener(FCAdViewListener fcAdViewListener) {
		this.fcAdViewListener = fcAdViewListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FCAdView fcAdView = (FCAdView) inflater.inflate(ResourcesManager.getResourseIdByName(getActivity().getPackageName(), "layout", "fcad_interstitial_layout"), container, false);
		fcAdView.setFCAdViewListener(fcAdViewListener);
		if (fcAdObject != null) {
			fcAdView.setFCAdObject(fcAdObject);
		}
		fcAdView.displayCloseButton();
		return fcAdView;
	}
}

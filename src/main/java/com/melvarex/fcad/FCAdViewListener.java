package com.melvarex.fcad;

/**
 * Taps on an FCAdView: the ad itself (its click URL) or its close button.
 */
public interface FCAdViewListener {
	void onFCAdClick(String url);

	void onFCAdEnd();
}

package com.melvarex.views;

/**
 * Receives taps on a screen's share button.
 */
public interface ShareButtonCallback {
	void onShareButtonPressed();
}

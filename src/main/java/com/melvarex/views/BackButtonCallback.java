package com.melvarex.views;

/**
 * Receives the back key; returns true when the press was consumed.
 */
public interface BackButtonCallback {
	boolean onBackButtonPressedEventHandled();
}

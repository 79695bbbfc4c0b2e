/*
 * Stand-in for the AT Internet (Xiti) analytics SDK, which no registry serves.
 * Only the members the app calls.
 */
package com.atinternet.tracker;

import android.app.Application;

/**
 * Application base class that owns the default tracker.
 */
public class ATInternet extends Application {

	private Tracker defaultTracker;

	public ATInternet() {
	}

	public synchronized Tracker getDefaultTracker() {
		if (defaultTracker == null) {
			defaultTracker = new Tracker();
		}
		return defaultTracker;
	}
}

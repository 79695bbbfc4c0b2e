/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry
 * serves. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends nothing over the network: each hit is logged and appended to {@link #SENT}, with the
 * tracking id and the current screen name added.
 */
public class Tracker {

	private static final String TAG = "GoogleAnalytics";

	/** Every hit sent, as built by {@link HitBuilders} plus "trackingId" and "screenName". */
	public static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		sent.put("trackingId", trackingId);
		if (screenName != null) {
			sent.put("screenName", screenName);
		}
		Log.d(TAG, sent.toString());
		SENT.add(sent);
	}
}

/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android), which no registry serves.
 * Only the members the app calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sends nothing over the network: each event is logged and appended to {@link #SENT}.
 */
public final class FlurryAgent {

	private static final String TAG = "Flurry";

	/** Every event logged, e.g. "applicationRevival" or "partage {URL=...}". */
	public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

	private static String apiKey;

	private FlurryAgent() {
	}

	public static void init(Context context, String key) {
		apiKey = key;
		Log.d(TAG, "init " + key);
	}

	public static void logEvent(String eventName) {
		record(eventName);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		record(eventName + " " + parameters);
	}

	private static void record(String event) {
		Log.d(TAG, "[" + apiKey + "] " + event);
		SENT.add(event);
	}
}

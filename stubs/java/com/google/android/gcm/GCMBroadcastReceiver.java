/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm), which no
 * registry serves. Only the members the app calls; no Google server is involved.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every push or registration broadcast it receives to the app's
 * {@code <package>.GCMIntentService}.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, GCMRegistrar.serviceName(context));
		context.startService(intent);
	}
}

/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm), which no
 * registry serves. Only the members the app calls; no Google server is involved.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Registers the device for pushes. The registration id and the "registered on server" flag are
 * kept in SharedPreferences. register() makes a new id and hands it to the app's
 * {@code <package>.GCMIntentService} (onRegistered); unregister() hands the old one to it
 * (onUnregistered).
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device can use this stand-in: there is nothing to check. */
	public static void checkDevice(Context context) {
	}

	/** Throws IllegalStateException when the manifest declares no {@code <package>.GCMIntentService}. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(new ComponentName(context, serviceName(context)), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Service " + serviceName(context) + " is not declared in the manifest");
		}
	}

	/** The registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Intent intent = serviceIntent(context, GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, getRegistrationId(context));
		context.startService(intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
	}

	/** Nothing is bound to the context in this stand-in, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
	}

	static String serviceName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static Intent serviceIntent(Context context, String action) {
		return new Intent(action).setClassName(context, serviceName(context));
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}

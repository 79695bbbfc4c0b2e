package com.melvarex.marslhebdo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.WebserviceProxy;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * <b>IntentService responsible for handling GCM messages.</b>
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Receives GCM callbacks; the base service calls these methods in the background.
	 */
	private static final String TAG = "GCMIntentService";

	/**
	 * Constructor.
	 */
	public GCMIntentService() {
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// Must match the sender id used by GCMHandler when it registers.
		return new String[] { AppParameters.PUSH_ID };
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		// The application context is given, as the singleton may keep it.
		GCMHandler.getGCMHandlerSharedInstance(context).registerDeviceToServer(
				registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "Device unregistered");
		unregisterDeviceFromServer(context, registrationId);
	}

	/**
	 * Unregister the device on the server side.
	 * 
	 * @param context
	 *            Context.
	 * @param regId
	 *            Registration ID to unregister.
	 */
	private void unregisterDeviceFromServer(Context context, String regId) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("regId", regId);
		// The registration id is sent under both keys. No callback is attached, so the result is
		// never checked.
		parameters.put("uuId", regId);
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.publisher.example/v1.1/unregisterAndroid").withParameters(parameters).build();
		webserviceProxy.callWebservice();
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Throws if the intent has no extras. Notification errors are caught inside
		// generateNotification, but this extras access happens before that.
		generateNotification(context, intent.getExtras().getString("title"),
				intent.getExtras().getString("message"));
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.e(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(TAG, "Received error: " + errorId);
	}

	/**
	 * Creates the notification to be shown.
	 */
	@SuppressLint("NewApi")
	private static void generateNotification(Context context, String title,
			String message) {

		try {

			// A missing title falls back to the app name. A missing message posts nothing.
			if (TextUtils.isEmpty(title)) {
				title = context.getString(R.string.app_name);
			}

			if (!TextUtils.isEmpty(message)) {

				// Unique notification ID.
				int notificationId = new Random().nextInt(1000) + 1;

				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Intent notificationIntent = new Intent(context, MainActivity.class);

				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// This pending intent is only used on the older path; the Jelly Bean path replaces
				// it with one built from the back stack.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, notificationIntent, 0);

				Notification notification = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					Notification.Builder notificationBuilder = new Notification.Builder(
							context);
					notificationBuilder.setContentTitle(title);
					notificationBuilder.setContentText(message);
					notificationBuilder.setTicker(title);
					notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
					notificationBuilder.setAutoCancel(true);

					// Creates a new stack builder with a parent back stack.
					TaskStackBuilder stackBuilder = TaskStackBuilder
							.create(context);
					// Adds the back stack for the main activity.
					stackBuilder.addParentStack(MainActivity.class);
					// Adds the intent to the top of the stack.
					stackBuilder.addNextIntent(notificationIntent);
					// Gets a PendingIntent that has an own activity its top of
					// the back stack.
					pendingIntent = stackBuilder.getPendingIntent(0,
							PendingIntent.FLAG_UPDATE_CURRENT);

					notificationBuilder.setContentIntent(pendingIntent);

					// Builds the big text style notification.
					notification = new Notification.BigTextStyle(
							notificationBuilder).bigText(message).build();

					// Triggers the notification.
					notificationManager.notify(notificationId, notification);

				} else {
					notification = new Notification.Builder(context)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle(title).setTicker(title)
							.setContentText(message)
							.setContentIntent(pendingIntent)
							.setAutoCancel(true).getNotification();
					// Triggers the notification.
					notificationManager.notify(notificationId, notification);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

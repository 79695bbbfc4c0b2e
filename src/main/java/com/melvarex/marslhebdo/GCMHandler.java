package com.melvarex.marslhebdo;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.WebserviceProxy;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <b>GCMHandler helps to organize GCM registering.</b>( registration ID must be
 * sent to server side )
 */
public class GCMHandler {

	// Store the registered global instance of GCMHandler
	private static GCMHandler gcmHandlerSharedInstance;

	// Context
	private Context context;

	/**
	 * Gets a registered shared instance.
	 * 
	 * @param context
	 *            Application context.
	 * @return GCMHandler
	 */
	public static GCMHandler getGCMHandlerSharedInstance(Context context) {
		// Lazy singleton without synchronization; the context passed on the first call is kept for
		// the life of the process.
		if (gcmHandlerSharedInstance == null) {
			gcmHandlerSharedInstance = new GCMHandler(context);
		}
		return gcmHandlerSharedInstance;
	}

	/**
	 * Initializes with a context.
	 * 
	 * @param context
	 *            Application context.
	 */
	private GCMHandler(Context context) {
		this.context = context;
		initialize();
	}
	
	/**
	 * Initializer.
	 */
	private void initialize() {

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(context);

		// An empty id means the device has never registered with GCM, or its registration was
		// cleared.
		final String regID = GCMRegistrar.getRegistrationId(context);

		if (TextUtils.isEmpty(regID)) {
			// Automatically registers application on startup.
			GCMRegistrar.register(context, AppParameters.PUSH_ID);
		} else if (GCMRegistrar.isRegisteredOnServer(context)) {
			// Sends the known registration ID to the server again.
			registerDeviceToServer(regID);
		} else {
			// Not registered on the server yet: registers again with GCM.
			GCMRegistrar.register(context, AppParameters.PUSH_ID);
		}

	}

	// Callback methods
	//-----------------
	/**
	 * Webservice proxy callback for the server registration.
	 */
	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

		@Override
		public void onJSONObjectReturned(int returnId,
				JSONObject responseJsonObject) {

			// Success only flips the local flag; the response body is ignored.
			GCMRegistrar.setRegisteredOnServer(context, true);
		}

		@Override
		public void onError(JSONObject errorJsonObject, int httpHeaderCode,
				int returnHeaderCode) {
			// A server failure also unregisters from GCM, so a later start begins the whole flow
			// again from an empty id.
			GCMRegistrar.setRegisteredOnServer(context, false);
			unregister();
		}
	};

	/**
	 * Registers the device in the server side.
	 * 
	 * @param regId
	 *            Registration ID provided after GCM registering process.
	 */
	void registerDeviceToServer(String regId) {
		// Empty ids are dropped silently and no request is sent.
		if (!TextUtils.isEmpty(regId)) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("regId", regId);
			WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.publisher.example/v1.1/registerAndroid")
					.withParameters(parameters)
					.responseCallback(webserviceProxyCallback).build();
			webserviceProxy.callWebservice();
		}
	}

	/**
	 * Unregister this account/device pair within GCM.
	 */
	private void unregister() {
		// Unregisters app.
		GCMRegistrar.unregister(context);
		// Releases the registrar's resources bound to this context.
		GCMRegistrar.onDestroy(context);
	}
}

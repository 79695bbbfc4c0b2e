/*
 * Sends a POST request to a web service and hands the parsed JSON reply to a caller-supplied
 * callback, optionally caching successful replies in an encrypted local file. A caller configures
 * a WebserviceProxyBuilder, calls build(), then callWebservice(), which adds the app, device and
 * token parameters and starts a PostRestTask on the thread pool. The task reports back through
 * restPostResponseCallback, which maps the reply's "status" to onJSONObjectReturned or onError.
 * When caching is on, a failed request, or status BAD_CREDENTIALS with errorCode 0, is answered
 * from the cached file. The callback is held weakly, so replies are dropped once it has been
 * collected.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.model.AppParameters;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceProxy {
	/*
	 * Constant definitions
	 */
	public static final int DATA_UP_TO_DATE = 0;
	/**
	 * Values of the "status" field in a reply, plus SYSTEM_ERROR, which is reported locally when
	 * the request fails, the reply cannot be parsed or no cached copy exists.
	 */
	public static final int BAD_CREDENTIALS = 1;
	public static final int TOKEN_ERROR = 2;
	public static final int DEVICE_NOT_ALLOWED = 11;
	public static final int SYSTEM_ERROR = -1;
	
	
	/**
	 * Cache file name, set by constructJSONFileName during callWebservice and read again when the
	 * reply arrives, so it is only valid after callWebservice has run with caching on.
	 */
	private String jsonFileName;

	/**
	 * Both methods receive the task code set on the builder, so one callback object can serve
	 * several proxies.
	 */
	public interface WebserviceProxyCallback {
		public void onJSONObjectReturned(int taskCode, JSONObject jsonObject);

		public void onError(JSONObject jsonObject, int taskCode, int errorCode);
	}

	/**
	 * Collects the request settings. Each setter returns the builder, so the calls can be chained
	 * before build().
	 */
	public static class WebserviceProxyBuilder {
		private String urlString;
		private Map<String, String> parameters;
		private boolean responseIsToBeSavedLocally;
		private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
		/**
		 * -1 is passed to the proxy unchanged when withTaskCode is never called; it replaces the
		 * proxy's own default of 99.
		 */
		private int taskCode = -1;

		public WebserviceProxyBuilder(String urlString) {
			this.urlString = urlString;
		}

		public WebserviceProxyBuilder withParameters(Map<String, String> parameters) {
			this.parameters = parameters;
			return this;
		}

		public WebserviceProxyBuilder responseIsToBeSavedLocally(boolean responseIsToBeSavedLocally) {
			this.responseIsToBeSavedLocally = responseIsToBeSavedLocally;
			return this;
		}

		/**
		 * Set the callback in which the response will be returned
		 * 
		 * @param webserviceProxyCallback
		 * @return this builder
		 */
		public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
			// Only a weak reference is kept, so the caller must hold its own strong reference to
			// the callback for as long as it wants the reply.
			webserviceProxyCallbackWeakReference = new WeakReference<WebserviceProxyCallback>(webserviceProxyCallback);
			return this;
		}

		/**
		 * <p>
		 * Let you identify the task when response is returned.
		 * </p>
		 * <p>
		 * The WebserviceProxyCallback methods will be called with
		 * this taskCode
		 * </p>
		 * 
		 * @param taskCode
		 * @return this builder
		 */
		public WebserviceProxyBuilder withTaskCode(int taskCode) {
			this.taskCode = taskCode;
			return this;
		}

		/**
		 * Returns a created WebserviceProxy instance with the parameters set
		 * before
		 * 
		 * @return the created WebserviceProxy instance
		 */
		public WebserviceProxy build() {
			return new WebserviceProxy(this);
		}
	}

	private int taskCode = 99;
	/**
	 * Keeps its last value across replies; when a BAD_CREDENTIALS reply has no "errorCode", the
	 * value stays 99 and the cache fallback is skipped.
	 */
	private int errorCode = 99;
	private String urlString;
	private Map<String, String> parameters;
	private Context context;
	private boolean responseIsToBeSavedLocally;
	private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;
	private PostRestTask postRestTask;

	private WebserviceProxy(WebserviceProxyBuilder webserviceProxyBuilder) {
		context = GenericMagDataHolder.getSharedInstance();
		urlString = webserviceProxyBuilder.urlString;
		responseIsToBeSavedLocally = webserviceProxyBuilder.responseIsToBeSavedLocally;
		// A map supplied to the builder is used as is, so the keys added by callWebservice are
		// written into the caller's map.
		if (webserviceProxyBuilder.parameters == null) {
			parameters = new HashMap<String, String>();
		} else {
			parameters = webserviceProxyBuilder.parameters;
		}
		webserviceProxyCallbackWeakReference = webserviceProxyBuilder.webserviceProxyCallbackWeakReference;
		taskCode = webserviceProxyBuilder.taskCode;
	}

	/**
	 * Launches the webservice call.
	 */
	public void callWebservice() {
		parameters.put("appId", AppParameters.APP_ID);
		
		int timestamp = 0;
		
		// With caching on, timestamp is the cached file's modification time in seconds, for
		// example 1700000000 for a file written at that second; with no file, or caching off, 0 is
		// sent.
		if (responseIsToBeSavedLocally) {
			timestamp = constructJSONFileName(parameters);
		}
		
		parameters.put("timestamp", String.valueOf(timestamp));
		parameters.put("locale", Locale.getDefault().getLanguage());
		parameters.put("os", "ANDROID");
		// defines if the device is either a tablet or a phone
		String deviceType;
		if (MainActivity.DEVICE_IS_A_TABLET) {
			deviceType = "T";
		} else {
			deviceType = "S";
		}
		parameters.put("deviceType", deviceType);
		// Per-device identifier read from the system settings, sent as "uuId".
		final String androidDevice = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		parameters.put("uuId", androidDevice);
		final String version = Utils.getAppVersionNameFromManifest(context);
		parameters.put("version", version);
		
		// Must run after every other parameter is set and just before the request starts, because
		// the token is derived from the current time.
		addSecurisationParams();
		
		postRestTask = new PostRestTask(context,parameters, taskCode);
		postRestTask.setResponseCallback(restPostResponseCallback);
		// The URL is the single argument to the task; the reply arrives later on
		// restPostResponseCallback.
		postRestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { urlString });
	}
	
	private void addSecurisationParams() {
		int random = new Random().nextInt();
		final String randomString = Integer.toString(random);
		parameters.put("random", randomString);
		final String currentTs = Long.toString(System.currentTimeMillis() / 1000);
		parameters.put("currentTs",currentTs);
		// Locale.US keeps the number formatting of the hashed string the same whatever the device
		// language.
		String tokenToHash = String.format(Locale.US, "%s|%s|%s|%d", urlString, currentTs, AppParameters.APP_ID, random);
		final String token = Utils.md5(tokenToHash);
		parameters.put("token", token);
	}

	/**
	 * Both handlers return silently when no callback was set or when it has been collected.
	 */
	private PostRestTask.PostRestResponseCallback restPostResponseCallback = new PostRestTask.PostRestResponseCallback() {
		@Override
		public void onRequestSuccess(int taskCode, String response) {
			if (webserviceProxyCallbackWeakReference == null) {
				return;
			}

			if (webserviceProxyCallbackWeakReference.get() == null) {
				return;
			}

			try {
				JSONObject responseJSONObject = new JSONObject(response);
				final int status = responseJSONObject.getInt("status");
				// On success the callback runs first, and only then is the raw reply text
				// encrypted and written to the cache file asynchronously.
				if (status == DATA_UP_TO_DATE) {
					webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, responseJSONObject);
					if (responseIsToBeSavedLocally) {
						FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, jsonFileName, response);
					}
				}

				else if (status == BAD_CREDENTIALS) {
					// An errorCode of 0 with caching on means the cached copy is returned in place
					// of an error; if the file cannot be read, onError is called with the server
					// reply.
					if (responseJSONObject.has("errorCode"))
						errorCode = responseJSONObject.getInt("errorCode");
					// On regarde s'il n'y a pas une version précédente du fichier en cache.
					if (errorCode == 0 && responseIsToBeSavedLocally) {
						try {
							final String jsonDataFromFile = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName);
							webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, new JSONObject(jsonDataFromFile));
						} catch (IOException e) {
							e.printStackTrace();
							webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, errorCode);
						}
						
					} else {
						webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, errorCode);
					}
				}

				else {
					// Any other status is passed through as the error code, along with the
					// server's JSON.
					webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, status);
				}
			} catch (JSONException e) {
				// A reply that is not JSON or has no integer "status" is reported as SYSTEM_ERROR
				// with a null JSON object.
				handleError(taskCode, e);
			}
			
		}

		@Override
		public void onRequestError(int taskCode) {
			
			if (webserviceProxyCallbackWeakReference == null) {
				return;
			}

			if (webserviceProxyCallbackWeakReference.get() == null) {
				return;
			}
			
			// Without caching, the caller receives a small {"error":"SYSTEM_ERROR"} object.
			if (!responseIsToBeSavedLocally) {
				try {
					final JSONObject jsonObject = new JSONObject();
					jsonObject.put("error", "SYSTEM_ERROR");
					webserviceProxyCallbackWeakReference.get().onError(jsonObject, taskCode, SYSTEM_ERROR);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// falls back on the response cached in a local file
				try {
					// With caching on, a failed request is answered from the last saved reply; a
					// missing file or bad JSON becomes SYSTEM_ERROR.
					final String jsonDataFromFile = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName);
					webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, new JSONObject(jsonDataFromFile));
				} catch (IOException e) {
					handleError(taskCode, e);
				} catch (JSONException e) {
					handleError(taskCode, e);
				}
			}
		}
		
		private void handleError(int taskCode, Exception e) {
			e.printStackTrace();
			webserviceProxyCallbackWeakReference.get().onError(null, taskCode, SYSTEM_ERROR);
		}
		
	};
	
	/**
	 * Constructs a file name for a JSON response and returns the timestamp of last update for this file.
	 * <p>
	 * If a file does not exists then this function returns 0. 
	 * </p>
	 * @param parameters
	 * @return the file last modification date in timestamp format. Returns 0 if file does not exists.
	 */
	private int constructJSONFileName(Map<String, String> parameters) {
		int timestamp = 0;
		String[] urlStringTokens = urlString.split("/");
		final String webserviceName = urlStringTokens[urlStringTokens.length-1];
		jsonFileName = webserviceName;
		// Only the key "kiosqueId" changes the name; the loop stops at the first match.
		for (String key : parameters.keySet()) {
			final String value = parameters.get(key);
			if (TextUtils.equals(key, "kiosqueId")) {
				jsonFileName = String.format("%s_%s", webserviceName, value);
				break;
			}
		}
		
		// Checks if file exist and if it does returns the timestamp of its last modification date
		final File file = new File(AppParameters.JSON_FILES_PATH + File.separatorChar + jsonFileName);
		if (file.exists()) {
			// lastModified is in milliseconds; dividing by 1000 gives seconds, which fit in an
			// int.
			timestamp = (int) (file.lastModified() / 1000);
		}
		
		return timestamp;
	}

	public void cancelWebserviceCall() {
		// postRestTask is only created by callWebservice, so this must be called after it.
		postRestTask.cancel(true);
	}
}

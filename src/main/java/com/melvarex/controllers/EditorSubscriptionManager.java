/*
 * Logs a user into an editor subscription through a web service and records the outcome in the
 * shared SecureDataHandler. connectToEditor keeps the credentials and posts them. The response
 * callback stores the returned data object. When that object carries a form URL and a listener is
 * set, a web form popup is shown first; otherwise the response is parsed at once. Parsing reads
 * either a date range with menus or a list of issue ids, saves the credentials and reports a
 * success message. The popup's callback either resumes that parsing or reports failure, and web
 * service errors clear the connected state and report a message.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melvarex.marslhebdo.R;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.WebserviceProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscriptionManager {

	/**
	 * Used for resource strings and, when a form is shown, cast to Activity to reach the root
	 * content view, so the form path needs an Activity context.
	 */
	private Context context;
	private SecureDataHandler secureDataHandler;
	private WebFormPopupHandler webFormPopupHandler;
	private EditorSubscriptionManagerCallback editorSubscriptionManagerCallback;
	/**
	 * Set by the response callback and read later by parseWebServiceResponse, possibly only after
	 * the form popup returns.
	 */
	private JSONObject dataJSONObject;
	private String urlToForm;

    /**
     * Held from the request until a successful parse, which saves them as the subscription
     * credentials.
     */
    private  String login;
    private  String password;
	
	public EditorSubscriptionManager(Context context)
	{
		this.context = context;
		this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
		this.webFormPopupHandler = new WebFormPopupHandler();
		// The popup reports back through this field's callback, which resumes or abandons the
		// login.
		this.webFormPopupHandler.setWebFormPopupHandlerCallback(this.webFormPopupHandlerCallback);
	}
	
	public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback callback)
	{
		this.editorSubscriptionManagerCallback = callback;
	}

	public void connectToEditor(String login, String password)
	{
		Map<String, String> parameters = new HashMap<String, String>();

        this.login=login;
        this.password = password;

		parameters.put("login", login);
		parameters.put("password",password);

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.service.example/v1.1/loginToEditor")
				.withParameters(parameters).responseCallback(webserviceProxyCallback).build();
		webserviceProxy.callWebservice();
	}

	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
		
		public void onJSONObjectReturned(int taskCode,
				JSONObject responseJsonObject) {
			
			try {
				JSONObject dataJSONObject = responseJsonObject.getJSONObject("data");
				EditorSubscriptionManager.this.dataJSONObject = dataJSONObject;
				if (dataJSONObject.has("editorSubscriptionInvokesURL"))
				{
					EditorSubscriptionManager.this.urlToForm = dataJSONObject.getString("editorSubscriptionInvokesURL");
				}
				// The form is shown only when both a URL and a listener exist; without a listener
				// the response is parsed directly and the form is skipped.
				if ((EditorSubscriptionManager.this.urlToForm != null) && (EditorSubscriptionManager.this.editorSubscriptionManagerCallback != null))
				{
					EditorSubscriptionManager.this.webFormPopupHandler.showFormPopup(((Activity)EditorSubscriptionManager.this.context).getWindow().getDecorView().findViewById(android.R.id.content), EditorSubscriptionManager.this.urlToForm);
				}
				else
				{
					parseWebServiceResponse();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public void onError(JSONObject errorJsonObject, int taskCode,
				int errorCode) {
			// Every error drops any previous connected state before the message is chosen.
			EditorSubscriptionManager.this.secureDataHandler.setDisconnectedFromEditorSubscription();
			String errorMessage = null;
			// errorCode 1 gives the login-failed string and any other code the no-network string;
			// an alertMsg inside the error body's data object overrides both.
			if(errorCode == 1) {
				errorMessage = context.getString(R.string.login_failed);
			} else {
				errorMessage = context.getString(R.string.error_no_network);
			}
			
			if (errorJsonObject != null)
			{
				try {
					JSONObject dataObject = errorJsonObject.getJSONObject("data");
					errorMessage = dataObject.getString("alertMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (EditorSubscriptionManager.this.editorSubscriptionManagerCallback != null)
				EditorSubscriptionManager.this.editorSubscriptionManagerCallback.failedToConnectWithMessage(errorMessage);
			
		}
	};

    /**
     * Needs dataJSONObject to be set by the response callback first. startDate wins over issues.
     * If neither key is present, nothing is stored as connected, yet the credentials are still
     * saved and success is reported. For example, startDate S, endDate E and associatedMenus
     * ["a","b"] store S, E and the list [a, b].
     */
    private void parseWebServiceResponse() throws JSONException
	{
		if (this.dataJSONObject.has("startDate"))
		{
			String startDate = this.dataJSONObject.getString("startDate");
			String endDate = this.dataJSONObject.getString("endDate");
			
			List<String> associatedMenus = new ArrayList<String>();
			JSONArray associatedMenusJsonArray = this.dataJSONObject.getJSONArray("associatedMenus");
			for (int i = 0; i < associatedMenusJsonArray.length();i++)
			{
				associatedMenus.add(associatedMenusJsonArray.getString(i));
			}
			
			this.secureDataHandler.setConnectedToEditorSubscription(startDate, endDate, associatedMenus);
		}
		else if (this.dataJSONObject.has("issues"))
		{
			JSONArray contentIdsJsonArray = this.dataJSONObject.getJSONArray("issues");
			List<String> contentIdsToDeliverArray  = new ArrayList<String>();
			for (int i = 0; i < contentIdsJsonArray.length();i++)
			{
				contentIdsToDeliverArray.add(contentIdsJsonArray.getString(i));
			}
			
			this.secureDataHandler.setConnectedToEditorSubscription(contentIdsToDeliverArray);
		}
		
		String alertMessage = this.dataJSONObject.getString("alertMsg");
		// An empty alertMsg falls back to the default success string.
		if (TextUtils.isEmpty(alertMessage))
				alertMessage = this.context.getString(R.string.editor_login_successfull);

        this.secureDataHandler.setEditorSubscriptionCredentials(login, password);
		if (this.editorSubscriptionManagerCallback != null)
			this.editorSubscriptionManagerCallback.connecetdToEditorSubscriptionWithMessage(alertMessage);
	}

	private WebFormPopupHandler.WebFormPopupHandlerCallback webFormPopupHandlerCallback = new WebFormPopupHandler.WebFormPopupHandlerCallback() {
		
		@Override
		public void onFormValidationPerformed() {
			try {
				// Validation of the form continues the same parse that the direct path runs.
				EditorSubscriptionManager.this.parseWebServiceResponse();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void onFormValidationCancelled() {
			if (EditorSubscriptionManager.this.editorSubscriptionManagerCallback!=null)
				EditorSubscriptionManager.this.editorSubscriptionManagerCallback.failedToConnect();
		}
	};
	
	public interface EditorSubscriptionManagerCallback
	{
		public void connecetdToEditorSubscriptionWithMessage(String alertMsg);
		public void failedToConnect();
		public void failedToConnectWithMessage(String message);
	}
}

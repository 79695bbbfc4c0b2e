package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscription held with the publisher, granted by an editor login: either for a period and some
 * menus, or for a list of issues (content ids). Keeps the login state and the credentials.
 */
public class EditorSubscription extends Subscription {

	public boolean isConnectedToEditor;
	public List<String> contentIdsToDeliver = new ArrayList<String>();
	public String editorSubscriptionLogin;
	public String editorSubscriptionPassword;

	public boolean isIssuetDelivredByContentId(String contentId) {
		return contentIdsToDeliver.contains(contentId);
	}

	@Override
	void fillObjectPropertiesFromJSON(JSONObject object) throws JSONException {
		isConnectedToEditor = object.optBoolean("isConnectedToEditor");
		readStrings(object, GenericConst.ISSUES, contentIdsToDeliver);
		editorSubscriptionLogin = object.optString(GenericConst.EDITOR_LOGIN, null);
		editorSubscriptionPassword = object.optString(GenericConst.EDITOR_PASSWORD, null);
	}

	@Override
	void parsePropertiesToJSON(JSONObject object) throws JSONException {
		object.put("isConnectedToEditor", isConnectedToEditor);
		object.put(GenericConst.ISSUES, new JSONArray(contentIdsToDeliver));
		object.put(GenericConst.EDITOR_LOGIN, editorSubscriptionLogin);
		object.put(GenericConst.EDITOR_PASSWORD, editorSubscriptionPassword);
	}
}

package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscription period, startDate to endDate (yyyy-MM-dd, both included), delivering the issues
 * of the menus whose actions are listed in associatedMenus. Subclasses read and write their own
 * JSON keys through the two hooks.
 */
public abstract class Subscription {

	public String startDate;
	public String endDate;
	public List<String> associatedMenus = new ArrayList<String>();

	abstract void fillObjectPropertiesFromJSON(JSONObject object) throws JSONException;

	abstract void parsePropertiesToJSON(JSONObject object) throws JSONException;

	/**
	 * Reads the dates and menus (all optional), then the subclass's keys.
	 */
	public void fillObjectFromJSON(JSONObject object) throws JSONException {
		startDate = object.optString(GenericConst.START_DATE, null);
		endDate = object.optString(GenericConst.END_DATE, null);
		readStrings(object, GenericConst.ASSOCIATED_MENUS, associatedMenus);
		fillObjectPropertiesFromJSON(object);
	}

	public JSONObject parseToJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put(GenericConst.START_DATE, startDate);
		object.put(GenericConst.END_DATE, endDate);
		object.put(GenericConst.ASSOCIATED_MENUS, new JSONArray(associatedMenus));
		parsePropertiesToJSON(object);
		return object;
	}

	public boolean isMenuDelivred(String menuAction) {
		return associatedMenus.contains(menuAction);
	}

	/**
	 * Dates in the format yyyy-MM-dd sort like their strings.
	 */
	public boolean isPublicationDateDuringSubscription(String publicationDate) {
		return publicationDate.compareTo(startDate) >= 0 && publicationDate.compareTo(endDate) <= 0;
	}

	/** Replaces the list's contents with the strings of the array under key, if there is one. */
	static void readStrings(JSONObject object, String key, List<String> list) throws JSONException {
		list.clear();
		JSONArray array = object.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
	}
}

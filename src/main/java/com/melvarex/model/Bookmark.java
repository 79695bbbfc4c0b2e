package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A labelled page of one issue. pageNumber is zero-based; contentId is not stored in the JSON,
 * it is the key the bookmark is filed under.
 */
public class Bookmark {
	public String contentId;
	public String label;
	public int pageNumber;

	public Bookmark() {

	}

	public Bookmark(String contentId, String label, int pageNumber) {
		this.contentId = contentId;
		this.label = label;
		this.pageNumber = pageNumber;
	}

	public void fillObjectFromJSON(JSONObject jsonObject) {
		try {
			label = jsonObject.getString("label");
			pageNumber = jsonObject.getInt("pageNumber");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject parseToJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("label", label);
			jsonObject.put("pageNumber", pageNumber);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = null;
		}

		return jsonObject;
	}
}

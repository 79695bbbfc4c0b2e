/*
 * Tracks how much preview time has been spent on one content item and converts that record to and
 * from JSON under the keys contentId and spentPreviewDuration. Equality and hashing use contentId
 * only.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Preview {
	public String contentId;
	public long initialPreviewDuration;
	public long spentPreviewDuration;

	public Preview() {

	}

	public Preview(String contentId, long initialPreviewDuration) {
		this.contentId = contentId;
		this.initialPreviewDuration = initialPreviewDuration;
	}

	/**
	 * initialPreviewDuration is neither read nor written by the JSON methods, so a Preview rebuilt
	 * from JSON has it at zero.
	 */
	public void fillObjectFromJSON(JSONObject jsonObject) {
		try {
			contentId = jsonObject.getString("contentId");
			spentPreviewDuration = jsonObject.getLong("spentPreviewDuration");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if a put throws JSONException.
	 */
	public JSONObject parseToJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("contentId", contentId);
			jsonObject.put("spentPreviewDuration", spentPreviewDuration);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObject = null;
		}

		return jsonObject;
	}

	@Override
	public boolean equals(Object anotherPreview) {
		return anotherPreview instanceof Preview && TextUtils.equals(((Preview) anotherPreview).contentId, contentId);
	}

	@Override
	public int hashCode() {
		return contentId == null ? 0 : contentId.hashCode();
	}
}

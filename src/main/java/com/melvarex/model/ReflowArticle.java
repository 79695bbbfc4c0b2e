/*
 * Parses one article from a JSON object: the id and pages are required, while title, subtitle and
 * images are optional. The getters return the lists themselves, not copies.
 */
package com.melvarex.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One article of an issue's reflow.json: its html is html/<id>.html, its pages are one-based
 * magazine pages and its images are files of the img folder.
 */
public class ReflowArticle {
	public String id;
	public String title;
	public String subtitle;
	/**
	 * The lists are appended to by each fillObjectFromJSON call and are never cleared.
	 */
	private List<Integer> associatedPagesNumbers = new ArrayList<Integer>();
	private List<AssociatedImage> associatedImages = new ArrayList<AssociatedImage>();

	public static class AssociatedImage {
		public String imageName;
		public String imageCaption;
	}

	public void fillObjectFromJSON(JSONObject jsonObject) {
		try {
			// If id or pages is missing, a JSONException reaches the catch below, and only the
			// fields read before it stay set.
			id = jsonObject.getString("id");
			title = jsonObject.optString("title");
			subtitle = jsonObject.optString("subtitle");
			JSONArray pages = jsonObject.getJSONArray("pages");
			for (int i = 0; i < pages.length(); i++) {
				associatedPagesNumbers.add(pages.getInt(i));
			}
			JSONArray images = jsonObject.optJSONArray("images");
			// When there is no images array, the loop is skipped and the list stays empty.
			for (int i = 0; images != null && i < images.length(); i++) {
				AssociatedImage image = new AssociatedImage();
				image.imageName = images.getJSONObject(i).getString("name");
				// A missing caption gives an empty string, but a missing name throws and stops
				// parsing.
				image.imageCaption = images.getJSONObject(i).optString("caption");
				associatedImages.add(image);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Integer> getAccociatedPagesNumbers() {
		return associatedPagesNumbers;
	}

	public List<AssociatedImage> getAccociatedImages() {
		return associatedImages;
	}
}

/*
 * Keeps the bookmarks of one account and one content in memory and persists them as an encrypted
 * JSON file. In that file, the root object maps an account node name to an object that maps each
 * content id to an array of bookmark objects. One shared instance is created lazily. Callers set
 * the account node name and the current content id first. loadBookmarksFromStorage then rebuilds
 * bookmarksList from the file for that pair, and saveBookmarksData writes the list back into the
 * same tree and saves it asynchronously.
 */
package com.melvarex.utils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksManager {
	
	public static String PUBLIC = "Public";
	public static String BOOKMARKS_FILE_NAME = "bookmarks";
	
	/** Current accountNodeName */
	private String accountNodeName;
	/** Current contentId. Changed for each content */
	private String currentIssueContentId;
	/** Root JSON object to store all the data */
	private JSONObject rootJSONObject;
	/**
	 * Holds only the current content's bookmarks after a load. On save, each entry's contentId
	 * decides which array it is written to.
	 */
	public List<Bookmark> bookmarksList = new ArrayList<Bookmark>();
	
	
	private static  BookmarksManager bookmarksManager;
	
	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static BookmarksManager getBookmarksManager(){
		if(null == bookmarksManager){
			bookmarksManager = new BookmarksManager();
		}
		return bookmarksManager;
	}
	
	private BookmarksManager(){
		rootJSONObject = new JSONObject();
	}
	
	/**
	 * On a read or parse failure, the error is printed and both rootJSONObject and bookmarksList
	 * keep their earlier contents.
	 */
	public void loadBookmarksFromStorage() {
		try {
			String data = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, BOOKMARKS_FILE_NAME);
			rootJSONObject = new JSONObject(data);
			fillBookmarksListFromJSON(rootJSONObject);
		} catch (IOException e) {
				e.printStackTrace();
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}
	
	public String getCurrentIssueContentId() {
		return currentIssueContentId;
	}

	public void setCurrentIssueContentId(String currentIssueContentId) {
		this.currentIssueContentId = currentIssueContentId;
	}

	public String getAccountAccountNodeName() {
		return accountNodeName;
	}

	public void setAccountNodeName(String accountNodeName) {
		this.accountNodeName = accountNodeName;
	}
	
	/**
	 * The list is cleared first, so a missing account node or content id, which throws
	 * JSONException, leaves it empty rather than stale. Each bookmark is tagged with
	 * currentIssueContentId so that a later save files it under the same content.
	 */
	private void fillBookmarksListFromJSON(JSONObject jsonObject) {
		if (!bookmarksList.isEmpty()) {
			bookmarksList.clear();
		}
		try {
			JSONObject accountNodeJsonObject = jsonObject.getJSONObject(accountNodeName);
			JSONArray bookmarksJsonArray = accountNodeJsonObject.getJSONArray(currentIssueContentId);
			for (int i = 0; i < bookmarksJsonArray.length(); i++) {
				JSONObject bookmarkJSONObject = bookmarksJsonArray.getJSONObject(i);
				Bookmark bookmark = new Bookmark();
				bookmark.fillObjectFromJSON(bookmarkJSONObject);
				bookmark.contentId = currentIssueContentId;
				bookmarksList.add(bookmark);
			}
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Writes the bookmarks list into the root JSON object.
	 * @return the root JSON object, or null on a JSON error
	 */
	private JSONObject storeBookmarksListToJSONObject() {

		JSONObject accountNodeJsonObject = null;
		
		try {
			if(rootJSONObject.has(accountNodeName)){
				accountNodeJsonObject = rootJSONObject.getJSONObject(accountNodeName);
			}else{
				accountNodeJsonObject = new JSONObject();
			} 
			
			// Reset the stored bookmarks of the current content before adding the list
			if (accountNodeJsonObject.has(currentIssueContentId)) {
				JSONArray bookmarksJsonArray = new JSONArray();
				accountNodeJsonObject.put(currentIssueContentId, bookmarksJsonArray);
			}
			
			// Arrays of other content ids are not reset, so a bookmark whose contentId differs
			// from the current one is appended to the array already stored for it. For example,
			// two bookmarks of the current content give an array of exactly two under that id. An
			// empty list adds no key when the current id had no array yet.
			for (Bookmark bookmark : bookmarksList) {
				JSONArray bookmarksJsonArray = null;
				if(!accountNodeJsonObject.has(bookmark.contentId)){
					bookmarksJsonArray = new JSONArray();
				}else{
					bookmarksJsonArray = accountNodeJsonObject.getJSONArray(bookmark.contentId);
				}
				bookmarksJsonArray.put(bookmark.parseToJSON());
				accountNodeJsonObject.put(bookmark.contentId, bookmarksJsonArray);
			}
			// Putting the account node back is what adds a newly created node to the root.
			rootJSONObject.put(accountNodeName, accountNodeJsonObject);
			
		} catch (JSONException e) {
				e.printStackTrace();
				return null;
		}
		return rootJSONObject;
	}
	
	public void saveBookmarksData() {
		
		// A null result from a JSON error writes nothing, and the write itself runs
		// asynchronously.
		JSONObject rootJSONObject = storeBookmarksListToJSONObject();

		if (rootJSONObject != null)
			FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, BookmarksManager.BOOKMARKS_FILE_NAME, rootJSONObject.toString());
	}

}

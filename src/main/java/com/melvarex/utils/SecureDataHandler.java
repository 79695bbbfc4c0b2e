/*
 * Keeps one in-memory record of the user's access state and answers whether an issue may be
 * opened. The record holds corporate and editor-subscription credentials, store subscriptions,
 * owned managed product ids, consumed content ids, prices and a delivery period. The single
 * instance is built on first access: it reads the stored text through FileProxy and fills the
 * inner SecureData from it. Most setters and add methods change SecureData, then serialize the
 * whole record with parseToJSON and hand it back to FileProxy, so the file follows each change.
 * The kiosque flag and the interstitiel period are never written or read, so they live only in
 * memory. isIssueOwned combines this record with billing flags from AppParameters.
 */
package com.melvarex.utils;

import android.net.ParseException;
import android.text.TextUtils;

import com.melvarex.billing.BillingManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureDataHandler {

	/**
	 * Created lazily, and every caller of getSecureDataHandler shares its one SecureData.
	 */
	private static SecureDataHandler secureDataHandler = null;
	/**
	 * Used with AppParameters.JSON_FILES_PATH for both the read in the constructor and every save.
	 */
	private static final String SECURE_FILE_NAME = "app_data";
	/**
	 * Starts with empty lists, an empty map and a fresh EditorSubscription, so these are non-null
	 * even when the stored file can't be read.
	 */
	private SecureData secureData = new SecureData();

	/**
	 * Get the secureDataHandler instance
	 * 
	 * @return the secureDataHandler singleton instance
	 */
	public static SecureDataHandler getSecureDataHandler() {

		// The first call runs the constructor and therefore the file read; later calls reuse the
		// same object.
		if (secureDataHandler == null) {
			secureDataHandler = new SecureDataHandler();
		}
		return secureDataHandler;
	}

	private SecureDataHandler() {
		// If the read throws IOException or the text isn't valid JSON, the error is printed and
		// the instance keeps the default empty SecureData.
		try {
			String data = readJsonDataFromLocalFile();
			secureData.fillObjectFromJSON(new JSONObject(data));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/***
	 * Check if user is entitled to access the given issue. A few scenarios are
	 * possible.
	 * <p>
	 * If billing is done on enrichments delivery and the issue has no
	 * enrichments, the issue is accessible.<br>
	 * If the issue was bought (managed or consumable item), it is accessible.<br>
	 * If the user is connected to an editor subscription that delivers the
	 * issue menu within the subscription period, or delivers the issue content
	 * id, it is accessible.<br>
	 * If a store subscription delivers the issue menu within its period, it is
	 * accessible.<br>
	 * If the publication date is within the interstitiel delivery period, it is
	 * accessible.
	 * </p>
	 * 
	 * @param menuAction
	 *            the menu the issue belongs to, to check if a subscription can
	 *            be used
	 * @param issue
	 *            the issue we need to check the rights on
	 * @return <b>true</b> if user has rights on the issue <b>false</b>
	 *         otherwise
	 */
	public boolean isIssueOwned(String menuAction, Issue issue) {
		// Starts as owned; only the final check inside the paid-device branch can turn it to
		// false.
		boolean isIssueOwned = true; // if no billing, user has always access to
										// magazine
		boolean billingIsNotApplicable = false; // means magazine deliveries are defined
												// by enrichments
		boolean hasEnrichments = issue.hasEnrichments;
		
		// When billing covers only enrichments, an issue without enrichments skips every purchase
		// check and stays owned.
		if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS && !hasEnrichments) {
			billingIsNotApplicable = true;
		}

		if (!billingIsNotApplicable) {
			// Free devices also skip all checks and keep access.
			if (!AppParameters.IS_FREE_DEVICE) {
				boolean isIssueBought = false;
				boolean isIssueBoughtWithASubscription = false;
				boolean isIssueDeliveredByAStoreSubscription = false;
				boolean isIssuetDelivredByInterstitielContent = false;

				// && binds tighter than ||, so this reads as (MANAGED and its productId owned) or
				// (CONSUMABLE and its contentId consumed); the two item types are matched on
				// different ids.
				if (issue.purchaseItemType == BillingManager.PurchaseItemType.MANAGED && isManagedItemOwned(issue.productId)
						|| issue.purchaseItemType == BillingManager.PurchaseItemType.CONSUMABLE
						&& isContentConsumed(issue.contentId)) {
					isIssueBought = true;
				}

				if (!isIssueBought) {
					// The date path needs the menu to be among the subscription's menus and the
					// date inside its period; the content-id path ignores both. Either counts only
					// while isConnectedToEditorSubscription is true.
					boolean isPublicationDuringSubscriptionPeriod = secureData.editorSubscription.isMenuDelivred(menuAction)
							&& secureData.editorSubscription.isPublicationDateDuringSubscription(issue.publicationDate);
					boolean isIssueDelivredByContentId = secureData.editorSubscription.isIssuetDelivredByContentId(issue.contentId);

					isIssueBoughtWithASubscription = isConnectedToEditorSubscription() && (isPublicationDuringSubscriptionPeriod || isIssueDelivredByContentId);

					if (!isIssueBoughtWithASubscription) {
						// Store subscriptions are looked at only when the editor subscription gave
						// no access; the final result would be the same, the loop is just skipped.
						isIssueDeliveredByAStoreSubscription = isPublicationDateDuringStoreSubscription(menuAction,
								issue.publicationDate);
					}
					// Evaluated whenever the issue wasn't bought; it stays false unless
					// setInterstitielDelivryContentPeriod was called on this instance.
					isIssuetDelivredByInterstitielContent = isPublicationDateDuringInterstitielDelivryContent(issue.publicationDate);
				}
				// Example: a consumable issue not yet consumed, no editor connection, no store
				// subscription for the menu and no interstitiel period gives four false flags, so
				// the issue is not owned.
				if (!isIssueBought && !isIssueBoughtWithASubscription && !isIssueDeliveredByAStoreSubscription && !isIssuetDelivredByInterstitielContent) {
					isIssueOwned = false;
				}
			}
		}
		return isIssueOwned;
	}

	/**
	 * Not saved and not part of parseToJSON, so the period is lost whenever the instance is
	 * rebuilt from the file.
	 */
	public void setInterstitielDelivryContentPeriod(Date startDate, Date enDate) {
		secureData.interstielDeliryStart = startDate;
		secureData.interstielDeliryEnd = enDate;
	}

	public boolean isConnectedToKiosque() {

		return secureData.isConnectedToKiosque;
	}

	public void setConnectedToKiosque(boolean isConnectedToKiosque) {
		// Like the interstitiel period, this flag is neither saved nor read back, so a new
		// instance always starts with false.
		secureData.isConnectedToKiosque = isConnectedToKiosque;

	}

	public String getCorporateLogin() {
		// A null login is returned as an empty string; the password getter has no such guard and
		// can return null.
		return secureData.corporateLogin == null ? "" : secureData.corporateLogin;
	}

	public void setCorporateLogin(String corporateLogin) {
		secureData.corporateLogin = corporateLogin;

		// The whole record is rewritten, not only the changed field.
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public String getCorporatePassword() {
		return secureData.corporatePassword;
	}

	public void setCorporatePassword(String corporatePassword) {
		secureData.corporatePassword = corporatePassword;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public boolean isConnectedToEditorSubscription() {
		return secureData.editorSubscription == null ? false : secureData.editorSubscription.isConnectedToEditor;
	}

	/**
	 * Grants access by date range for the listed menus; the dates stay strings and are interpreted
	 * by EditorSubscription.
	 */
	public void setConnectedToEditorSubscription(String startDate, String endDate, List<String> associatedMenus) {
		secureData.editorSubscription.startDate = startDate;
		secureData.editorSubscription.endDate = endDate;
		secureData.editorSubscription.associatedMenus = associatedMenus;
		secureData.editorSubscription.isConnectedToEditor = true;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	/**
	 * Grants access by content id; dates and menus from an earlier call are kept, so both grants
	 * can be active together.
	 */
	public void setConnectedToEditorSubscription(List<String> contentIdsToDeliverArray) {
		secureData.editorSubscription.contentIdsToDeliver = contentIdsToDeliverArray;
		secureData.editorSubscription.isConnectedToEditor = true;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public void setDisconnectedFromEditorSubscription() {
		secureData.editorSubscription.startDate = "";
		secureData.editorSubscription.endDate = "";
		// clear() empties the stored lists in place; lists passed to the setters are stored as
		// given, so they must be mutable and their owners see them emptied too.
		secureData.editorSubscription.contentIdsToDeliver.clear();
		secureData.editorSubscription.associatedMenus.clear();
		secureData.editorSubscription.isConnectedToEditor = false;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public void setEditorSubscriptionCredentials(String editorSubscriptionLogin, String editorSubscriptionPassword) {
		secureData.editorSubscription.editorSubscriptionLogin = editorSubscriptionLogin;
		secureData.editorSubscription.editorSubscriptionPassword = editorSubscriptionPassword;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public String getEditorSubscriptionLogin() {
		return secureData.editorSubscription == null ? "" : secureData.editorSubscription.editorSubscriptionLogin;
	}

	public String getEditorSubscriptionPassword() {
		return secureData.editorSubscription == null ? "" : secureData.editorSubscription.editorSubscriptionPassword;
	}

	public void addStoreSubscription(StoreSubscription storeSubscription) {
		// No duplicate check: adding the same subscription twice stores two entries.
		secureData.storeSubscriptionsList.add(storeSubscription);
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public boolean isAStoreSubscriptionStillValid() {
		// Returns true at the first still-valid entry; an empty list gives false.
		for (StoreSubscription storeSubscription : secureData.storeSubscriptionsList) {
			if (storeSubscription.isSubscriptionStillValid()) {
				return true;
			}
		}
		return false;
	}

	private boolean isPublicationDateDuringStoreSubscription(String menuAction, String publicationDate) {
		for (StoreSubscription storeSubscription : secureData.storeSubscriptionsList) {
			// Both conditions must hold on the same subscription, so one delivering another menu
			// can't grant access even when the date fits.
			if (storeSubscription.isMenuDelivred(menuAction) && storeSubscription.isPublicationDateDuringSubscription(publicationDate)) {
				return true;
			}
		}
		return false;
	}

	private boolean isPublicationDateDuringInterstitielDelivryContent(String date) {
		boolean isConnectedToKiosquePeriod = false;

		if (secureData.interstielDeliryEnd != null && secureData.interstielDeliryStart != null) {
			// The publication date must be in year-month-day form with dashes.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

			// If parsing throws, this keeps the current time, so an unparsable date is judged as
			// if published now.
			Date publicationDate = new Date();

			try {
				publicationDate = dateFormat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}

			// Both bounds are exclusive: a date equal to the start or end instant is outside the
			// period.
			if (publicationDate.after(secureData.interstielDeliryStart) && publicationDate.before(secureData.interstielDeliryEnd)) {
				isConnectedToKiosquePeriod = true;
			}
		}
		return isConnectedToKiosquePeriod;
	}

	public void addPricesToMap(Map<String, String> pricesMap) {
		// putAll overwrites any stored price for the same product id.
		secureData.pricesMap.putAll(pricesMap);
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public String getPriceForProductId(String productId) {
		String price = secureData.pricesMap.get(productId);
		// Unknown product ids give an empty string, never null.
		if (price == null) {
			price = "";
		}
		return price;
	}

	public void setAllOwnedProductIds(List<String> ownedProductIdsList) {
		// Replaces the whole list with the caller's list, which addManagedProductContentId later
		// appends to, so it must be mutable.
		secureData.managedProductIdsList = ownedProductIdsList;
		saveResponseInLocalFile(secureData.parseToJSON().toString());
	}

	public void addManagedProductContentId(String managedProductId) {

		// Ids are kept unique, and the file is saved only when a new id is added.
		if (!isManagedItemOwned(managedProductId)) {
			secureData.managedProductIdsList.add(managedProductId);
			saveResponseInLocalFile(secureData.parseToJSON().toString());
		}
	}

	public boolean isManagedItemOwned(String productId) {
		return secureData.managedProductIdsList.contains(productId);
	}

	public boolean isContentConsumed(String consumableContentId) {
		return secureData.consumableIssuesContentIdsList.contains(consumableContentId);
	}

	public void addConsumableProductContentId(String consumableContentId) {
		// Same rule as managed ids: no duplicates, and a save only on change.
		if (!isContentConsumed(consumableContentId)) {
			secureData.consumableIssuesContentIdsList.add(consumableContentId);
			saveResponseInLocalFile(secureData.parseToJSON().toString());
		}
	}

	/**
	 * Save the response encrypted in the local file.
	 * The save is done asynchronously
	 * 
	 * @param jsonResponse
	 *            : the json String to save
	 */

	private synchronized void saveResponseInLocalFile(final String jsonResponse) {
		// The lock covers only the handoff to FileProxy.
		FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, SECURE_FILE_NAME, jsonResponse);
	}

	private synchronized String readJsonDataFromLocalFile() throws IOException {
		// Called once, from the constructor.
		String jsonContent = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, SECURE_FILE_NAME);
		return jsonContent;
	}

	/**
	 * Holds every persisted field; fillObjectFromJSON and parseToJSON must use the same keys, e.g.
	 * consumed content ids live under consumableIssuesList rather than the field name.
	 */
	private class SecureData {

		String corporateLogin;
		String corporatePassword;
		boolean isConnectedToKiosque;
		Date interstielDeliryStart;
		Date interstielDeliryEnd;

		List<String> consumableIssuesContentIdsList = new ArrayList<String>();
		List<String> managedProductIdsList = new ArrayList<String>();
		private Map<String, String> pricesMap = new HashMap<String, String>();
		EditorSubscription editorSubscription = new EditorSubscription();
		List<StoreSubscription> storeSubscriptionsList = new ArrayList<StoreSubscription>();

		public SecureData() {

		}

		/**
		 * Fill this object with the data of a JSONObject.
		 * 
		 * @param jsonObject
		 *            : the JSONObject to read the data from
		 **/
		public void fillObjectFromJSON(final JSONObject jsonObject) {

			try {
				// Read as a pair: getString throws JSONException if the password key is absent,
				// and the single catch then leaves every later section unread.
				if (jsonObject.has("corporateLogin")) {
					corporateLogin = jsonObject.getString("corporateLogin");
					corporatePassword = jsonObject.getString("corporatePassword");
				}

				if (jsonObject.has("editorSubscription")) {
					// Fills the existing EditorSubscription rather than replacing it.
					editorSubscription.fillObjectFromJSON(jsonObject.getJSONObject("editorSubscription"));

				}

				if (jsonObject.has("storeSubscriptionsList")) {
					JSONArray storeSubscriptionsJSONArray = jsonObject.getJSONArray("storeSubscriptionsList");
					int length = storeSubscriptionsJSONArray.length();
					// Entries are appended to the initially empty list, one StoreSubscription per
					// array element.
					for (int i = 0; i < length; i++) {
						StoreSubscription storeSubscription = new StoreSubscription();
						storeSubscription.fillObjectFromJSON(storeSubscriptionsJSONArray.getJSONObject(i));
						storeSubscriptionsList.add(storeSubscription);
					}
				}

				if (jsonObject.has("consumableIssuesList")) {
					JSONArray consumableIssuesJSONArray = jsonObject.getJSONArray("consumableIssuesList");
					int length = consumableIssuesJSONArray.length();
					for (int i = 0; i < length; i++) {
						consumableIssuesContentIdsList.add(consumableIssuesJSONArray.getString(i));
					}
				}
				
				if (jsonObject.has("managedProductIdsList")) {
					JSONArray ownedProductIdsJSONArray = jsonObject.getJSONArray("managedProductIdsList");
					int length = ownedProductIdsJSONArray.length();
					for (int i = 0; i < length; i++) {
						managedProductIdsList.add(ownedProductIdsJSONArray.getString(i));
					}
				}

				// Prices are stored as an array of productId/price objects and rebuilt into the
				// map here.
				if (jsonObject.has("pricesList")) {
					JSONArray pricesListJSONArray = jsonObject.getJSONArray("pricesList");

					int objectsNb = pricesListJSONArray.length();
					for (int i = 0; i < objectsNb; i++) {
						JSONObject priceJsonObject = pricesListJSONArray.getJSONObject(i);
						pricesMap.put(priceJsonObject.getString("productId"), priceJsonObject.getString("price"));
					}
				}

			} catch (JSONException e) {
				// Parsing stops at the first JSONException; sections read before it stay filled.
				e.printStackTrace();
			}
		}

		/**
		 * Parse this object to a JSONObject
		 * 
		 * @return the JSONObject that represents the current data, or null on error
		 */
		public JSONObject parseToJSON() {
			JSONObject jsonObject = new JSONObject();

			// put each StoreSubscription
			try {
				// An empty list writes no key at all, which fillObjectFromJSON reads back as no
				// subscriptions.
				if (!storeSubscriptionsList.isEmpty()) {
					JSONArray storeSubscriptionsJSONArray = new JSONArray();
					for (StoreSubscription storeSubscription : storeSubscriptionsList) {
						JSONObject storeSubscriptionJsonObject = storeSubscription.parseToJSON();
						storeSubscriptionsJSONArray.put(storeSubscriptionJsonObject);
					}
					jsonObject.put("storeSubscriptionsList", storeSubscriptionsJSONArray);
				}

				if (editorSubscription != null) {
					jsonObject.put("editorSubscription", editorSubscription.parseToJSON());
				}

				// put corparate login and password
				if (!TextUtils.isEmpty(corporateLogin)) {
					jsonObject.put("corporateLogin", corporateLogin);

				}
				if (!TextUtils.isEmpty(corporatePassword)) {
					jsonObject.put("corporatePassword", corporatePassword);

				}

				if (consumableIssuesContentIdsList != null) {
					// Written even when empty, as an empty array.
					jsonObject.put("consumableIssuesList", new JSONArray(consumableIssuesContentIdsList));
				}
				
				if (managedProductIdsList != null) {
					jsonObject.put("managedProductIdsList", new JSONArray(managedProductIdsList));
				}

				if (pricesMap != null) {
					// Each map entry becomes one productId/price object; an empty map gives an
					// empty array.
					JSONArray pricesJSONArray = new JSONArray();
					for (Map.Entry<String, String> entry : pricesMap.entrySet()) {
						JSONObject priceJsonObject = new JSONObject();
						priceJsonObject.put("productId", entry.getKey());
						priceJsonObject.put("price", entry.getValue());
						pricesJSONArray.put(priceJsonObject);
					}
					jsonObject.put("pricesList", pricesJSONArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
			return jsonObject;
		}
	}

}

package com.melvarex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it (purchase data JSON), with its item type.
 */
public class Purchase {

	/** Same instance as IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS, so it can be compared with ==. */
	String mItemType;
	private String orderId;
	private String sku;
	private String token;
	private String developerPayload;

	Purchase(String itemType, String purchaseData) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseData);
		mItemType = itemType;
		orderId = purchase.optString("orderId");
		sku = purchase.getString("productId");
		token = purchase.getString("purchaseToken");
		developerPayload = purchase.optString("developerPayload");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}

/*
 * Stand-in for Google Play's in-app billing service (com.android.vending.billing.IInAppBillingService,
 * API version 3), which cannot be reached here. Only the members the app calls. Every user gets the
 * details (prices) of the products in the store's product list, stubs/billing/products.json
 * ({item type: {product id: price}}). It answers as for a user who never pays: billing is
 * supported, nothing is owned, and the purchase screen it hands out ends cancelled. Only test code
 * may set "paid": purchases then succeed, are reported owned by getPurchases and can be consumed.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IInAppBillingService {

	/** Set by test code only: makes purchases succeed. */
	public static boolean paid;

	private static final IInAppBillingService SERVICE = new IInAppBillingService();

	/** Purchases made while paid, by purchase token: {item type, purchase data JSON}. */
	private final Map<String, String[]> ownedPurchases = new LinkedHashMap<String, String[]>();
	private int purchaseCount;

	/** Used instead of binding to Play's service. */
	public static IInAppBillingService getService() {
		return SERVICE;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException {
		ArrayList<String> detailsList = new ArrayList<String>();
		try {
			JSONObject prices = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/billing/products.json")),
					StandardCharsets.UTF_8)).optJSONObject(type);
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (prices != null && prices.has(sku)) {
					detailsList.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.getString(sku)).toString());
				}
			}
		} catch (IOException | JSONException e) {
			throw new RemoteException(e.getMessage());
		}
		Bundle skuDetails = new Bundle();
		skuDetails.putInt("RESPONSE_CODE", 0);
		skuDetails.putStringArrayList("DETAILS_LIST", detailsList);
		return skuDetails;
	}

	/**
	 * BUY_INTENT is the purchase screen, to start for a result; its extras are the result it gives
	 * back: RESPONSE_CODE 1 (user cancelled), or when paid 0 and the purchase data, the purchase
	 * being owned from then on.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException {
		Intent buyIntent = new Intent("com.android.vending.billing.PURCHASE");
		buyIntent.putExtra("RESPONSE_CODE", paid ? 0 : 1);
		if (paid) {
			purchaseCount++;
			String token = packageName + ".token." + purchaseCount;
			try {
				String purchaseData = new JSONObject().put("orderId", "GPA." + purchaseCount)
						.put("productId", sku).put("purchaseToken", token)
						.put("developerPayload", developerPayload).toString();
				ownedPurchases.put(token, new String[] { type, purchaseData });
				buyIntent.putExtra("INAPP_PURCHASE_DATA", purchaseData);
			} catch (JSONException e) {
				throw new RemoteException(e.getMessage());
			}
		}
		Bundle buyIntentBundle = new Bundle();
		buyIntentBundle.putInt("RESPONSE_CODE", 0);
		buyIntentBundle.putParcelable("BUY_INTENT", buyIntent);
		return buyIntentBundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException {
		ArrayList<String> purchaseDataList = new ArrayList<String>();
		for (String[] purchase : ownedPurchases.values()) {
			if (paid && purchase[0].equals(type)) {
				purchaseDataList.add(purchase[1]);
			}
		}
		Bundle ownedItems = new Bundle();
		ownedItems.putInt("RESPONSE_CODE", 0);
		ownedItems.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseDataList);
		return ownedItems;
	}

	/** Returns 0, or 8 (item not owned). */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
		return ownedPurchases.remove(purchaseToken) != null ? 0 : 8;
	}
}

package com.melvarex.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases owned on Google Play, in-app items and subscriptions.
 */
public class Inventory {

	List<Purchase> purchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return purchases;
	}

	public List<String> getAllOwnedSkus() {
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : purchases) {
			skus.add(purchase.getSku());
		}
		return skus;
	}
}

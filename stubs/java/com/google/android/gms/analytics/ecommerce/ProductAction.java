/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry
 * serves. Only the members the app calls.
 */
package com.google.android.gms.analytics.ecommerce;

/**
 * What was done with the products of a hit ("detail", "purchase", ...).
 */
public class ProductAction {

	private final String action;
	private String transactionId;

	public ProductAction(String action) {
		this.action = action;
	}

	public ProductAction setTransactionId(String transactionId) {
		this.transactionId = transactionId;
		return this;
	}

	@Override
	public String toString() {
		return transactionId == null ? action : action + ",transactionId=" + transactionId;
	}
}

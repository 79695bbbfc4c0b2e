/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry
 * serves. Only the members the app calls.
 */
package com.google.android.gms.analytics.ecommerce;

/**
 * A product in an ecommerce hit.
 */
public class Product {

	private String id;
	private String name;
	private String category;
	private double price;
	private int quantity;

	public Product setId(String id) {
		this.id = id;
		return this;
	}

	public Product setName(String name) {
		this.name = name;
		return this;
	}

	public Product setCategory(String category) {
		this.category = category;
		return this;
	}

	public Product setPrice(double price) {
		this.price = price;
		return this;
	}

	public Product setQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}

	@Override
	public String toString() {
		return "id=" + id + ",name=" + name + ",category=" + category + ",price=" + price + ",quantity=" + quantity;
	}
}

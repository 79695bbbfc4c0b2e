/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry
 * serves. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a {@link Tracker} sends: each hit is a map of plain keys.
 */
public class HitBuilders {

	static class HitBuilder {
		final Map<String, String> hit = new HashMap<String, String>();

		HitBuilder(String type) {
			hit.put("type", type);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class AppViewBuilder extends HitBuilder {
		public AppViewBuilder() {
			super("appview");
		}

		public AppViewBuilder setCustomDimension(int index, String dimension) {
			hit.put("dimension" + index, dimension);
			return this;
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			hit.put("value", String.valueOf(value));
			return this;
		}
	}

	/** Products are numbered from 1 in the order added: "product1", "impression1", ... */
	public static class ScreenViewBuilder extends HitBuilder {
		private int products;
		private int impressions;

		public ScreenViewBuilder() {
			super("screenview");
		}

		public ScreenViewBuilder addProduct(Product product) {
			hit.put("product" + ++products, product.toString());
			return this;
		}

		public ScreenViewBuilder addImpression(Product product, String impressionList) {
			hit.put("impression" + ++impressions, impressionList + ":" + product);
			return this;
		}

		public ScreenViewBuilder setProductAction(ProductAction action) {
			hit.put("productAction", action.toString());
			return this;
		}
	}

	public static class SocialBuilder extends HitBuilder {
		public SocialBuilder() {
			super("social");
		}

		public SocialBuilder setAction(String action) {
			hit.put("socialAction", action);
			return this;
		}
	}
}

package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the store subscriptions, one row each with its name, its price and a subscribe button;
 * a click on the button reports the row's index.
 */
public class StoreSubscriptionView extends LinearLayout {

	public interface StoreSubscriptionViewCallback {
		void onSubscribeButtonClicked(int itemIndex);
	}

	static class SubscriptionModelAdapter {
		String name;
		String price;
		boolean isTrashVisible;
	}

	private List<SubscriptionModelAdapter> subscriptionModelAdapters = new ArrayList<SubscriptionModelAdapter>();
	private StoreSubscriptionViewCallback storeSubscriptionViewCallback;

	public StoreSubscriptionView(Context context) {
		super(context);
	}

	public StoreSubscriptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStoreSubscriptionViewCallback(StoreSubscriptionViewCallback storeSubscriptionViewCallback) {
		this.storeSubscriptionViewCallback = storeSubscriptionViewCallback;
	}

	/**
	 * @param isTrashVisible true while the subscription is not owned: only then is the subscribe
	 *                       button shown
	 */
	public void addSubscriptionModelAdapterToList(String name, String price, boolean isTrashVisible) {
		SubscriptionModelAdapter subscriptionModelAdapter = new SubscriptionModelAdapter();
		subscriptionModelAdapter.name = name;
		subscriptionModelAdapter.price = price;
		subscriptionModelAdapter.isTrashVisible = isTrashVisible;
		subscriptionModelAdapters.add(subscriptionModelAdapter);
	}

	/** Builds one row per added subscription, in the order they were added. */
	public void fillListViewWithSubscriptionViewAdapters() {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < subscriptionModelAdapters.size(); i++) {
			SubscriptionModelAdapter subscriptionModelAdapter = subscriptionModelAdapters.get(i);
			View row = inflater.inflate(R.layout.store_subscription_item_layout, this, false);
			((TextView) row.findViewById(R.id.subscription_name_text_view)).setText(subscriptionModelAdapter.name);
			((TextView) row.findViewById(R.id.subscription_price_text_view)).setText(subscriptionModelAdapter.price);
			View subscribeButton = row.findViewById(R.id.subscribe_button);
			subscribeButton.setVisibility(subscriptionModelAdapter.isTrashVisible ? VISIBLE : GONE);
			final int itemIndex = i;
			subscribeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					storeSubscriptionViewCallback.onSubscribeButtonClicked(itemIndex);
				}
			});
			addView(row);
		}
	}
}

/*
 * Drives the store subscription list. It fills the view with one row per subscription in the
 * shared list, starts a store purchase when a row's subscribe button is clicked, and handles the
 * billing outcome. The click records the chosen index and subscription, and the success, failure
 * and cancel callbacks then read that subscription, so every outcome relies on an earlier click or
 * a restored index. The index survives recreation through its getter and setter, and the setter
 * has to run before the list is filled.
 */
package com.melvarex.controllers;

import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingManager.BillingManagerPurchaseCallback;
import com.melvarex.billing.BillingManager.PurchaseItemType;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.OnActivityResultDelegate;
import com.melvarex.marslhebdo.OnActivityResultDelegate.OnActivityResultDelegateCallback;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag.StatisticTagBuilder;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.StoreSubscriptionView;
import com.melvarex.views.StoreSubscriptionView.StoreSubscriptionViewCallback;

public class StoreSubscriptionViewController {

	private GenericMagDataHolder genericMagDataHolder;
	private StatisticManager statisticManager;
	private BillingManager billingManager;
	private SecureDataHandler secureDataHandler;
	private StoreSubscription selectedSubscription;
	private StoreSubscriptionView storeSubscriptionView;
	/**
	 * A value of -1 means no subscription is chosen. A click sets it, the setter restores it after
	 * recreation, and a billing failure or success resets it.
	 */
	private int selectedSubscriptionIndex = -1;
	private OnActivityResultDelegate onActivityResultDelegate;
	
	public StoreSubscriptionViewController(StoreSubscriptionView storeSubscriptionView) {
		this.storeSubscriptionView = storeSubscriptionView;

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		billingManager = genericMagDataHolder.getBillingManager();
		// The callback fields are instance initializers, which run before the constructor body, so
		// they are already set when they are registered here.
		billingManager.setBillingManagerCallback(billingManagerPurchaseCallback);
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		statisticManager = StatisticManager.getStatisticManagerSingelton();
		
		storeSubscriptionView.setStoreSubscriptionViewCallback(storeSubscriptionViewCallback);

		onActivityResultDelegate =  new OnActivityResultDelegate();
		((MainActivity)storeSubscriptionView.getContext()).setHandleActivityResultDelegate(onActivityResultDelegate);
		// The delegate passes MainActivity's activity results to this controller, where a
		// cancelled purchase is reported.
		onActivityResultDelegate.setOnActivityResultDelegateCallback(onActivityResultDelegateCallback);
	}
	
	public int getSelectedSubscriptionIndex() {
		return selectedSubscriptionIndex;
	}

	public void setSelectedSubscriptionIndex(int selectedSubscriptionIndex) {
		this.selectedSubscriptionIndex = selectedSubscriptionIndex;
	}
	
	/**
	 * Fills the view with the store subscriptions and their prices.
	 */
	void fillViewAdapterWithData() {
		// Rows are added in list order, so a row's position equals its index in subscriptionsList,
		// which the subscribe click relies on.
		for (StoreSubscription subscription : genericMagDataHolder.subscriptionsList) {
			String subscriptionName = "";
			// A periodicity not matched by any branch keeps the empty name, but its row is still
			// added with its price.
			if(subscription.periodicity == StoreSubscription.Periodicity.WEEKLY) {
				subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_one_week);
			} else if(subscription.periodicity == StoreSubscription.Periodicity.MONTHLY) {
				subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_one_month);
			} else if(subscription.periodicity == StoreSubscription.Periodicity.QUARTERLY) {
				subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_three_months);
			} else if(subscription.periodicity == StoreSubscription.Periodicity.SEMI_ANNUALLY) {
				subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_six_months);
			} else if(subscription.periodicity == StoreSubscription.Periodicity.ANNUALLY) {
				subscriptionName = storeSubscriptionView.getContext().getString(R.string.subscription_one_year);
			}
			
			// The trash icon is shown only when the secure store does not list the product as
			// owned.
			boolean isTrashVisible = !SecureDataHandler.getSecureDataHandler().isManagedItemOwned(subscription.productId);
			storeSubscriptionView.addSubscriptionModelAdapterToList(subscriptionName, SecureDataHandler.getSecureDataHandler().getPriceForProductId(subscription.productId), isTrashVisible);
		}
		// The list view is built once, after every row model has been added.
		storeSubscriptionView.fillListViewWithSubscriptionViewAdapters();
		
		// Reselects the subscription from a restored index. This lets the billing and cancel
		// callbacks read its product id after the screen was recreated while a purchase was
		// pending; for example, a saved index of 2 picks the third entry of the list.
		if(selectedSubscriptionIndex != -1) {
			selectedSubscription = genericMagDataHolder.subscriptionsList.get(selectedSubscriptionIndex);
		}
	}
	
	/**
	 * Callback linked to the onActivityResult() of the MainActivity. 
	 * The onActivityResult() is caught by the OnActivityResultDelegate that calls this method.
	 */
	private OnActivityResultDelegateCallback onActivityResultDelegateCallback = new OnActivityResultDelegateCallback () {

		@Override
		public void onPurchaseActivated(String productId) {
		}

		@Override
		public void onPurchaseCancelled() {
			// Reads the product id of the subscription chosen by the last click or restored by the
			// fill.
			statisticManager.sendTag(new StatisticTagBuilder(StatisticType.XITI).xityMessage("abonnement_store::productId::annulation_achat_abonnement_store").productId(selectedSubscription.productId).xitiType(XitiType.navigation).xityLevel2(4).build());
		}
	};
	
	/**
	 * Callback on the events raised by the Billing response
	 */
	private BillingManagerPurchaseCallback billingManagerPurchaseCallback = new BillingManagerPurchaseCallback() {

		@Override
		public void onPurchaseFailed() {
			statisticManager.sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("storeSubscriptionPurchaseFailure").xityMessage("abonnement_store::productId::echec_achat_abonnement_store").productId(selectedSubscription.productId).xitiType(XitiType.navigation).xityLevel2(4).build());
			// Clearing the index means a later save stores -1, so no selection is restored.
			selectedSubscriptionIndex = -1;
		}

		@Override
		public void onSubscribedForAPeriod(String skuName, String orderIdentifier, String startDate, String endDate) {
			// store the subscription in database
			selectedSubscription.startDate = startDate;
			// The dates come from the billing result and are written onto the selected model
			// before it is saved, so the stored record carries its period.
			selectedSubscription.endDate = endDate;
			secureDataHandler.addStoreSubscription(selectedSubscription);

			String subscriptionType = selectedSubscription.periodicity.toString();
			statisticManager.sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("storeSubscriptionPurchaseSuccess").xityMessage("abonnement_store::productId::succes_achat_abonnement_store").productId(selectedSubscription.productId).subscriptionType(subscriptionType).xitiType(XitiType.navigation).xityLevel2(4).build());

			// The price is looked up by the sku reported by billing, not by the selected model's
			// product id.
			genericMagDataHolder.getGoogleAnalyticsManager().sendBuyItemTag(skuName, "Android Subscription", "Subscription", orderIdentifier, secureDataHandler.getPriceForProductId(skuName));
			genericMagDataHolder.getGoogleAnalyticsManager().sendEvent("Billing", "Purchase subscription", skuName);

			// The index is cleared only after the record is stored and all tags are sent.
			selectedSubscriptionIndex = -1;
		}

		@Override
		public void onSingleItemPurchaseSucceded(String receipt) {}

		@Override
		public void onConsumptionStarted() {}
	};
	
	/**
	 * Callback on the events raised by the StoreSubscriptionView
	 */
	private StoreSubscriptionViewCallback storeSubscriptionViewCallback = new StoreSubscriptionViewCallback() {
		
		@Override
		public void onSubscribeButtonClicked(int itemIndex) {
			// The index is kept so the fragment can save it and restore the selection if the
			// screen is recreated during the purchase.
			selectedSubscriptionIndex = itemIndex;
			selectedSubscription = genericMagDataHolder.subscriptionsList.get(itemIndex);

			// The purchase starts before the tag is sent; its outcome comes back later through the
			// billing callback.
			billingManager.purchaseItem(selectedSubscription.productId, PurchaseItemType.SUBSCRIPTION);

			statisticManager.sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("storeSubscriptionPurchase").xityMessage("abonnement_store::productId::achat_abonnement_store").productId(selectedSubscription.productId).xitiType(XitiType.navigation).xityLevel2(4).build());
		}
	};
}

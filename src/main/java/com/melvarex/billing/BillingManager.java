package com.melvarex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.WebserviceProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

	static final int RC_REQUEST = 10001;
	static final String TAG = "Android Billing";

	// The helper object
	private IabHelper mHelper;
	private Context context;

	private WeakReference<BillingManagerRequestPricesCallback> billingManagerRequestPricesCallbackWeakReference;
	private WeakReference<BillingManagerPurchaseCallback> billingManagerPurchaseCallbackWeakReference;

	private PurchaseItemType currentItemType;

	public enum PurchaseItemType {
		CONSUMABLE, MANAGED, SUBSCRIPTION
	}

	public interface BillingManagerRequestPricesCallback {
		void onPricesQueryFinished(Map<String, String> pricesMap);
	}

	public interface BillingManagerPurchaseCallback {
		void onSubscribedForAPeriod(String productID, String orderID, String productBeginningDate,
									String productEndingDate);

		void onConsumptionStarted();

		void onSingleItemPurchaseSucceded(String orderID);

		void onPurchaseFailed();
	}

	public void setBillingManagerCallback(BillingManagerPurchaseCallback billingManagerPurchaseCallback) {
		billingManagerPurchaseCallbackWeakReference = new WeakReference<BillingManager.BillingManagerPurchaseCallback>(
				billingManagerPurchaseCallback);
	}

	public BillingManager(Context context) {
		this.context = context;
		mHelper = new IabHelper(context, AppParameters.BASE_64_ENCODED_PUBLIC_KEY);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(onIabSetupFinishedListener);
	}

	/**
	 * Maximum number of product ids sent in a single getSkuDetails() query.
	 */
	private static final int GOOGLE_PLAY_BILLING_API_QUERY_MAXIMUM_ITEM_COUNT = 19;

	// Nothing is done once setup has finished.
	IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				return;
			}
			if (mHelper == null)
				return;
		}
	};

	/**
	 * Prices fetched from Google Play, stored as <product_id, product_price>.
	 */
	Map<String, String> pricesMap = new HashMap<String, String>();

	public void getAllPurchasesFromInventory(IabHelper.QueryInventoryFinishedListener mGotInventoryListener) {
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	/**
	 * Fetches the prices of the given product ids from the marketplace, in
	 * batches, and passes them to the callback.
	 */
	public void requestPricesFromGooglePlayByProductIds(final ArrayList<String> productIds,
			final String productIdType,
			final BillingManagerRequestPricesCallback billingManagerRequestPricesCallback) {
		AsyncTask<Void, Void, Void> getPricesAsyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				while (productIds.size() > 0) {
					// Make the max number of items querying from Google Play
					// Billing API to be
					// less than or equal to
					// GOOGLE_PLAY_BILLING_API_QUERY_MAXIMUM_ITEM_COUNT.
					ArrayList<String> skuSubList = new ArrayList<String>(productIds.subList(
							0,
							Math.min(GOOGLE_PLAY_BILLING_API_QUERY_MAXIMUM_ITEM_COUNT, productIds
									.size()))
					);

					productIds.removeAll(skuSubList);

					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuSubList);
					try {
						Bundle skuDetails = mHelper.mService.getSkuDetails(3,
								context.getPackageName(), productIdType, querySkus);

						// Check the response and get the prices
						int response = skuDetails.getInt("RESPONSE_CODE");
						if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
							ArrayList<String> responseList = skuDetails
									.getStringArrayList("DETAILS_LIST");

							for (String thisResponse : responseList) {
								JSONObject object = new JSONObject(thisResponse);
								String sku = object.getString("productId");
								String price = object.getString("price");
								// adding sku and prices to the map...
								pricesMap.put(sku, price);
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (billingManagerRequestPricesCallback != null) {
					billingManagerRequestPricesCallbackWeakReference = new WeakReference<BillingManager.BillingManagerRequestPricesCallback>(
							billingManagerRequestPricesCallback);

					if (billingManagerRequestPricesCallbackWeakReference.get() != null) {
						billingManagerRequestPricesCallbackWeakReference.get()
								.onPricesQueryFinished(pricesMap);
					}
				}
			}
		};

		getPricesAsyncTask.execute();
	}

	public void purchaseItem(String itemSku, PurchaseItemType itemType) {
		try {
			String payload = "";
			currentItemType = itemType;

			if (itemType == PurchaseItemType.SUBSCRIPTION) {

				mHelper.launchPurchaseFlow((Activity) context, itemSku, IabHelper.ITEM_TYPE_SUBS,
						RC_REQUEST, mPurchaseFinishedListener, payload);
			} else {
				mHelper.launchPurchaseFlow((Activity) context, itemSku, IabHelper.ITEM_TYPE_INAPP,
						RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Activity's onActivityResult handling function to be overriden in
	// activity's code
	// activities's onActivity result is supposed to be passed into this
	// helper's callback
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null)
			return false;
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		// The developer payload is not checked; every purchase is accepted.
		return true;
	}

	// Logs in-app items to the server
	private void logPurchaseToSerever(Purchase currentPurchase) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("orderId", currentPurchase.getOrderId());
		parameters.put("purchaseToken", currentPurchase.getToken());
		parameters.put("productId", currentPurchase.getSku());
		parameters.put("itemType", String.valueOf(GenericConst.PURCHASE_TYPE_INAPP));

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(
				"https://api.kiosk.example/v1.1/purchaseProductAndroid").withParameters(parameters)
				.build();
		webserviceProxy.callWebservice();
	}

	/**
	 * Logs the subscription to the server, which answers with the start and
	 * end dates of the subscribed period.
	 */
	public void logSubscriptionToServerAndGetDates(final Purchase purchase) {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("orderId", purchase.getOrderId());
		parameters.put("purchaseToken", purchase.getToken());
		parameters.put("productId", purchase.getSku());
		parameters.put("itemType", String.valueOf(GenericConst.PURCHASE_TYPE_SUBSCRIBTION));

		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(
				"https://api.kiosk.example/v1.1/purchaseProductAndroid").withParameters(parameters)
				.responseCallback(new WebserviceProxy.WebserviceProxyCallback() {
					@Override
					public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
						try {
							if (responseJsonObject.getInt("status") == 0) {
								if (billingManagerPurchaseCallbackWeakReference.get() != null) {
									billingManagerPurchaseCallbackWeakReference.get()
											.onSubscribedForAPeriod(purchase.getSku(),
													purchase.getOrderId(),
													responseJsonObject.getString("startDate"),
													responseJsonObject.getString("endDate"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
						if (billingManagerPurchaseCallbackWeakReference.get() != null) {
							billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailed();
						}
					}
				}).build();

		webserviceProxy.callWebservice();
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null)
				return;
			if (result.isSuccess()) {
				if (verifyDeveloperPayload(purchase)) {
					if (purchase.mItemType == IabHelper.ITEM_TYPE_INAPP) {
						logPurchaseToSerever(purchase);
					} else if (purchase.mItemType == IabHelper.ITEM_TYPE_SUBS) {
						// Get the beginning and ending billing period of
						// subscription from the server, this will include the
						// case of upgrading, renewing or subscribing to
						// an item.
						logSubscriptionToServerAndGetDates(purchase);
					}

					// If item is consumable, consume it. Consumption is
					// asynchronous.
					if (currentItemType == PurchaseItemType.CONSUMABLE) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						if (billingManagerPurchaseCallbackWeakReference.get() != null) {
							billingManagerPurchaseCallbackWeakReference.get().onConsumptionStarted();
						}
					} else {
						// If item is managed or subscription, its ownership
						// remains untouched.
						if (TextUtils.equals(purchase.mItemType, IabHelper.ITEM_TYPE_INAPP)) {
							if (billingManagerPurchaseCallbackWeakReference.get() != null) {
								billingManagerPurchaseCallbackWeakReference.get()
										.onSingleItemPurchaseSucceded(purchase.getOrderId());
							}
						}
					}

				}

			} else if (result.isFailure()) {
				// Handle failure
				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					if (TextUtils.equals(purchase.mItemType, IabHelper.ITEM_TYPE_INAPP)) {
						if (billingManagerPurchaseCallbackWeakReference.get() != null) {
							billingManagerPurchaseCallbackWeakReference.get()
									.onSingleItemPurchaseSucceded(null);
						}
					}
				} else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ERROR) {
					if (billingManagerPurchaseCallbackWeakReference.get() != null) {
						billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailed();
					}
				}
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				if (billingManagerPurchaseCallbackWeakReference.get() != null) {
					billingManagerPurchaseCallbackWeakReference.get()
							.onSingleItemPurchaseSucceded(purchase.getOrderId());
				}
			} else {

				if (billingManagerPurchaseCallbackWeakReference.get() != null) {
					billingManagerPurchaseCallbackWeakReference.get().onPurchaseFailed();
				}
			}
		}
	};

	public void destroyBillingManager() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

}

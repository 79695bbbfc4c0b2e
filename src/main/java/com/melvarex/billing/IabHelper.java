package com.melvarex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3): setup, owned purchases,
 * purchase flow and consumption. Purchase signatures are not verified. The purchase screen is
 * started for a result; the activity hands that result on to {@link #handleActivityResult}.
 * Listeners are called on the main thread, after the call that started the operation returns.
 */
public class IabHelper {

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final int API_VERSION = 3;

	IInAppBillingService mService;
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	/** The purchase in progress: its request code, item type and listener. */
	private int purchaseRequestCode;
	private String purchaseItemType;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param base64PublicKey the store's public key; unused, signatures are not verified
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mService = IInAppBillingService.getService();
		int response;
		try {
			response = mService.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
		} catch (RemoteException e) {
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		listener.onIabSetupFinished(new IabResult(response));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		int response = BILLING_RESPONSE_RESULT_OK;
		try {
			for (String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
				Bundle ownedItems = mService.getPurchases(API_VERSION, context.getPackageName(), itemType, null);
				response = ownedItems.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK) {
					break;
				}
				for (String purchaseData : ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
					inventory.purchases.add(new Purchase(itemType, purchaseData));
				}
			}
		} catch (RemoteException | JSONException e) {
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		final IabResult result = new IabResult(response);
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Starts Play's purchase screen for a result with the given request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws RemoteException {
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
		Intent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		purchaseRequestCode = requestCode;
		purchaseItemType = itemType;
		purchaseListener = listener;
		act.startActivityForResult(buyIntent, requestCode);
	}

	/**
	 * Ends the purchase in progress with the purchase screen's result.
	 *
	 * @return false when the request code is not the purchase's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode) {
			return false;
		}
		int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		if (resultCode == Activity.RESULT_OK && data != null) {
			response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
		}
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(purchaseItemType, data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (JSONException e) {
				response = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		purchaseListener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		int response;
		try {
			response = mService.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
		} catch (RemoteException e) {
			response = BILLING_RESPONSE_RESULT_ERROR;
		}
		final IabResult result = new IabResult(response);
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Lets go of the service; the helper is not used afterwards. */
	public void dispose() {
		mService = null;
	}
}

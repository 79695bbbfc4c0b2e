package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.melvarex.AppHost;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.views.IssueDetailsView;
import com.melvarex.views.IssueViewCover;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PurchaseJobsTest {

	@After
	public void tearDown() throws Exception {
		clearStore();
		AppHost.server().stop();
	}

	@Test
	public void buyingAnIssueFromItsDetailsPageIsCancelledUnpaidAndWhenPaidIsLoggedConsumedOwnedAndDownloaded() throws Exception {
		MainActivity activity = launchPaid("com.melvarex.marslhebdo.ed002", "2,99 €");
		IInAppBillingService.paid = false;
		openDetails(activity, "15/01/2024"); // ED002, consumable
		IssueDetailsView details = shown(activity, IssueDetailsView.class);
		TextView buy = (TextView) details.issueLayout.findViewById(R.id.top_button);
		assertEquals("Acheter 2,99 €", buy.getText().toString());

		buy.performClick();
		completeStorePurchase(activity);
		assertFalse(SecureDataHandler.getSecureDataHandler().isContentConsumed("ED002"));
		assertTrue(requests("purchaseProductAndroid").isEmpty());

		IInAppBillingService.paid = true;
		buy.performClick();
		completeStorePurchase(activity);
		AppHost.idleUntil(() -> !requests("ED002.mz").isEmpty(), 20000);

		StubServer.Request logged = requests("purchaseProductAndroid").get(0);
		assertEquals("com.melvarex.marslhebdo.ed002", logged.params.get("productId"));
		assertEquals("1", logged.params.get("itemType"));
		assertTrue(SecureDataHandler.getSecureDataHandler().isContentConsumed("ED002"));
		assertFalse(buy.getText().toString(), buy.getText().toString().startsWith("Acheter"));
		// consumed: the store no longer reports it owned
		assertTrue(IInAppBillingService.getService().getPurchases(3, activity.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	// helpers

	/** Starts the app with the store paid and knowing these prices (product id, price, ...). */
	static MainActivity launchPaid(String... prices) {
		ActivityController<MainActivity> controller = AppHost.start();
		IInAppBillingService.paid = true;
		for (int i = 0; i < prices.length; i += 2) {
			IInAppBillingService.PRICES.put(prices[i], prices[i + 1]);
		}
		controller.start().resume().visible();
		AppHost.waitForMainScreen(controller.get());
		return controller.get();
	}

	/** The store forgets its prices and the purchases made. */
	static void clearStore() throws Exception {
		IInAppBillingService store = IInAppBillingService.getService();
		IInAppBillingService.paid = true;
		for (String type : new String[] {"inapp", "subs"}) {
			for (String purchase : store.getPurchases(3, "", type, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				store.consumePurchase(3, "", new JSONObject(purchase).getString("purchaseToken"));
			}
		}
		IInAppBillingService.paid = false;
		IInAppBillingService.PRICES.clear();
	}

	static void openDetails(Activity activity, String coverDate) {
		for (IssueViewCover cover : all(activity.findViewById(R.id.contents_frame), IssueViewCover.class)) {
			if (coverDate.equals(((TextView) cover.findViewById(R.id.cover_description_text_view)).getText().toString())) {
				cover.performClick();
				AppHost.idle(1000);
				return;
			}
		}
		throw new AssertionError("no cover " + coverDate);
	}

	/** The store's purchase screen answers with the result it carries. */
	static void completeStorePurchase(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult buy = shadow.getNextStartedActivityForResult();
		assertNotNull("no purchase screen started", buy);
		shadow.receiveResult(buy.intent, Activity.RESULT_OK, buy.intent);
		AppHost.idle(1000);
	}

	static List<StubServer.Request> requests(String pathEnd) {
		List<StubServer.Request> found = new ArrayList<StubServer.Request>();
		for (StubServer.Request request : AppHost.server().requests()) {
			if (request.path.endsWith(pathEnd)) {
				found.add(request);
			}
		}
		return found;
	}

	static <T extends View> T shown(Activity activity, Class<T> type) {
		for (T view : all(activity.getWindow().getDecorView(), type)) {
			if (view.isShown()) {
				return view;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}

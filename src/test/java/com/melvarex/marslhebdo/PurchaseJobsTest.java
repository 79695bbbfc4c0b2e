/*
 * Robolectric tests that drive in-app purchases through the app's own screens, against a billing
 * service whose static paid flag decides whether a store purchase succeeds and a stub server that
 * records each request. Each purchase test first buys with paid false and checks that nothing is
 * stored or logged, then sets paid and checks the purchaseProductAndroid request, the
 * SecureDataHandler state and the screen. The restore test instead puts purchases in the store
 * before launch. The shared helpers (launching, opening pages, completing the store flow, reading
 * requests) come from the static import of AccountsTestKit.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melvarex.marslhebdo.AccountsTestKit.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.melvarex.AppHost;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.model.Issue;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.IssueDetailsView;
import com.melvarex.views.StoreSubscriptionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PurchaseJobsTest {

	@After
	public void tearDown() throws Exception {
		// Runs after every test, because the tests change static billing state such as
		// IInAppBillingService.paid and the purchases the store holds.
		clearStore();
		AppHost.server().stop();
	}

	@Test
	public void buyingAnIssueFromItsDetailsPageIsCancelledUnpaidAndWhenPaidIsLoggedConsumedOwnedAndDownloaded() throws Exception {
		MainActivity activity = AppHost.launch().get(); // unpaid: the store gives its prices all the same
		assertEquals("2,99 €", coverState(activity, "15/01/2024"));
		openDetails(activity, "15/01/2024"); // ED002, consumable
		IssueDetailsView details = shown(activity, IssueDetailsView.class);
		// The details page's top button is the buy button; its text turns to "Lire" once the issue
		// is owned and downloaded, which the wait below relies on.
		TextView buy = (TextView) details.issueLayout.findViewById(R.id.top_button);
		assertEquals("Acheter 2,99 €", buy.getText().toString());

		// With paid still false, the store flow completes without a purchase, so the issue stays
		// unconsumed and nothing is logged to the server.
		buy.performClick();
		completeStorePurchase(activity);
		assertFalse(SecureDataHandler.getSecureDataHandler().isContentConsumed("ED002"));
		assertTrue(requests("purchaseProductAndroid").isEmpty());

		// From here on, the billing service reports purchases as made.
		IInAppBillingService.paid = true;
		buy.performClick();
		completeStorePurchase(activity);
		// Logging, consuming and downloading happen asynchronously, so the test idles for up to 30
		// s until the label changes.
		AppHost.idleUntil(() -> "Lire".equals(buy.getText().toString()), 30000);

		// Taking index 0 is valid only because the unpaid attempt sent no request, so the first
		// logged request is the paid purchase.
		StubServer.Request logged = requests("purchaseProductAndroid").get(0);
		assertEquals("com.melvarex.marslhebdo.ed002", logged.params.get("productId"));
		// itemType "1" is sent for this one-off item, while the subscription tests expect "2".
		assertEquals("1", logged.params.get("itemType"));
		assertTrue(SecureDataHandler.getSecureDataHandler().isContentConsumed("ED002"));
		assertEquals("Lire", buy.getText().toString()); // owned and downloaded
		// consumed: the store no longer reports it owned
		assertTrue(IInAppBillingService.getService().getPurchases(3, activity.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void subscribingInTheStoreIsCancelledUnpaidAndWhenPaidStoresTheServersPeriodOwningItsMenusIssues() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Abonnement");
		List<String> texts = AppHost.shownTexts(activity);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Abonnement 1 mois", "4,99 €", "Abonnement 1 an", "49,99 €")));
		// Child 1 of the subscription view is the yearly offer, as the logged productId abo1y
		// confirms below.
		View subscribe = shown(activity, StoreSubscriptionView.class).getChildAt(1).findViewById(R.id.subscribe_button);

		subscribe.performClick();
		completeStorePurchase(activity);
		assertFalse(SecureDataHandler.getSecureDataHandler().isAStoreSubscriptionStillValid());
		assertTrue(requests("purchaseProductAndroid").isEmpty());

		IInAppBillingService.paid = true;
		subscribe.performClick();
		completeStorePurchase(activity);
		StubServer.Request logged = requests("purchaseProductAndroid").get(0);
		assertEquals("com.melvarex.marslhebdo.abo1y", logged.params.get("productId"));
		assertEquals("2", logged.params.get("itemType"));

		// Launching again discards what is held in memory, so the ownership checks below depend on
		// the stored subscription period.
		AppHost.launch(); // the period is read back from the stored data
		Issue ed004 = issue("Editions", "ED004");
		assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned("Editions", ed004)); // published before
		Issue today = issue("Editions", "ED004");
		// A publication date of today falls inside the period just bought, so ownership now
		// depends only on the menu.
		today.publicationDate = LocalDate.now().toString();
		assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned("Editions", today));
		// The same issue counts as owned under HorsSeries as well as Editions, so one subscription
		// covers several menus.
		assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned("HorsSeries", today));
		assertFalse(SecureDataHandler.getSecureDataHandler().isIssueOwned("Gratuit", today)); // a menu it does not deliver
	}

	@Test
	public void purchasesTheStoreReportsAreRestoredAtStartWithTheSubscriptionsPeriodAndThePrices() throws Exception {
		IInAppBillingService store = IInAppBillingService.getService();
		IInAppBillingService.paid = true; // bought earlier, on another device
		// With paid true, getBuyIntent records each product as bought straight away: the issue as
		// "inapp" and the monthly subscription as "subs".
		store.getBuyIntent(3, "com.melvarex.marslhebdo", "com.melvarex.marslhebdo.ed004", "inapp", "");
		store.getBuyIntent(3, "com.melvarex.marslhebdo", "com.melvarex.marslhebdo.abo1m", "subs", "");

		MainActivity activity = launchPaid();
		assertEquals("Télécharger", coverState(activity, "01/03/2024")); // ED004 owned
		assertEquals("3,49 €", coverState(activity, "01/02/2024")); // ED003 not owned, before the period
		// Restoring the subscription at start logs it to the server with itemType "2", just as a
		// new purchase is logged.
		StubServer.Request logged = requests("purchaseProductAndroid").get(0);
		assertEquals("com.melvarex.marslhebdo.abo1m", logged.params.get("productId"));
		assertEquals("2", logged.params.get("itemType"));
		assertTrue(SecureDataHandler.getSecureDataHandler().isAStoreSubscriptionStillValid());
		Issue today = issue("Editions", "ED004");
		// A product id other than ed004 ensures this ownership can come only from the
		// subscription, not from the restored issue.
		today.productId = "com.melvarex.marslhebdo.ed005";
		today.publicationDate = LocalDate.now().toString();
		assertTrue(SecureDataHandler.getSecureDataHandler().isIssueOwned("Editions", today));

		openMenuEntry(activity, "Abonnement"); // the owned subscription can no longer be bought
		List<String> texts = AppHost.shownTexts(activity);
		// Only one "S'abonner" button remains: the owned monthly offer loses its button, and the
		// yearly offer keeps its button and its price.
		assertEquals(texts.toString(), 1, Collections.frequency(texts, "S'abonner"));
		assertTrue(texts.toString(), texts.contains("49,99 €"));
	}

	@Test
	public void whenBillingDeliversEnrichmentsThePremiumPopupOpensTheBasicEditionOrBuysThePaidOneFromTheLibrary() throws Exception {
		// This app parameter makes enrichments part of what billing delivers, which brings in the
		// premium popup tested below.
		AppHost.server().setAppParameter("BillingDeliversEnrichements", 1);
		MainActivity activity = AppHost.launch().get();
		openDetails(activity, "01/03/2024"); // ED004, with enrichments
		// The bottom button downloads the basic edition. The wait ends once it is on the device
		// and nothing is downloading, and no enrichment archive may have been requested.
		shown(activity, IssueDetailsView.class).issueLayout.findViewById(R.id.bottom_button).performClick(); // basic edition
		final Issue ed004 = issue("Editions", "ED004");
		AppHost.idleUntil(() -> IssueAccessFacade.getIssueAccessFacade().isIssueOnDevice(ed004)
				&& IssueAccessFacade.getIssueAccessFacade().getCurrentlyDownloadedIssue() == null, 30000);
		assertTrue(requests("ED004_1.zip").isEmpty());

		openMenuEntry(activity, "Bibliothèque");
		openDetails(activity, "01/03/2024");
		// Reopening the issue from the library now shows the purchase popup instead of the details
		// page.
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ce numéro est payant. Voulez-vous l'acheter ?", shadowOf(popup).getMessage().toString());
		popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Non merci: the basic edition opens
		// The reader is started for a result; idle for up to 10 s until it is queued.
		AppHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
		Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FCReadActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("NO_ENRICHEMENTS", reader.getStringExtra("PLAY_MODE"));

		IInAppBillingService.paid = true;
		openDetails(activity, "01/03/2024");
		// The positive button starts the store purchase. Once it is paid, the enrichment archive
		// ED004_1.zip is fetched and the item is recorded as a managed item owned.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // J'en profite
		completeStorePurchase(activity);
		AppHost.idleUntil(() -> !requests("ED004_1.zip").isEmpty(), 20000);
		assertTrue(SecureDataHandler.getSecureDataHandler().isManagedItemOwned("com.melvarex.marslhebdo.ed004"));
	}
}

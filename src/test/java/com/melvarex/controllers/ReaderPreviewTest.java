/*
 * Checks what the reader gives for issues that are not owned: a timed preview whose 20 s are spent
 * across openings and ending in a buy popup, a popup hidden before it finishes showing, and an
 * article mode that asks to buy. ReaderFeaturesHost drives the main screen and returns the
 * reader's controller. close plays the system's part, finishing the reader and delivering its
 * result to MainActivity, after which the purchase start appears on main. popup reads the popup
 * window Robolectric last recorded for the application.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.melvarex.AppHost;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.widget.readerMenu.BuyIssuePopupHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

/**
 * What a reader who does not own an issue gets: the timed preview of ED002 ending in the buy
 * popup, and the article mode of ED004 read without its enrichments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPreviewTest {

	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	/** The buy popup the reader shows, or null. */
	private static PopupWindow popup() {
		// Robolectric keeps the last popup even after it is dismissed, so isShowing filters that
		// out. A null return means no popup is visible.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	/** Hands the result of a finished reader to MainActivity, as the system does, and waits. */
	private static Intent close(MainActivity main, ActivityController<FCReadActivity> reader) {
		// The shadow is read before destroy so the result code and intent stay available. The
		// reader must already be finishing on its own.
		ShadowActivity closed = shadowOf(reader.get());
		assertTrue(reader.get().isFinishing());
		reader.pause().stop().destroy();
		// receiveResult matches the reader's start intent to the earlier start-for-result, as the
		// system would, and the 1 s wait lets main act on the result.
		shadowOf(main).receiveResult(reader.getIntent(), closed.getResultCode(), closed.getResultIntent());
		AppHost.idle(1000);
		return closed.getResultIntent();
	}

	@Test
	public void aPreviewRunsItsTimeAcrossOpeningsThenTheBuyPopupBuysOrCloses() throws Exception {
		MainActivity main = AppHost.launch().get();
		// the price the store gives for ED002 (the billing stand-in gives no product details)
		SecureDataHandler.getSecureDataHandler().addPricesToMap(Map.of("com.melvarex.marslhebdo.ed002", "2,99 €"));
		ReaderFeaturesHost.openCover(main, "Éditions", "15/01/2024");
		ReaderFeaturesHost.tap(main, "Extrait gratuit");
		ReaderFeaturesHost.waitFor(main, "Lire l'extrait");
		ReaderFeaturesHost.tap(main, "Lire l'extrait");
		// The first reading shows a notice with the 20 s budget, and Valider starts the reader.
		assertEquals(List.of("Extrait gratuit", "Vous pouvez lire cet extrait pendant 20 secondes.", "Valider"), ReaderFeaturesHost.dialogTexts());
		ReaderFeaturesHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(1000);

		// first opening: 8 of the 20 seconds, screenshots blocked
		ActivityController<FCReadActivity> reader = ReaderFeaturesHost.reader(main);
		assertEquals("PREVIEW", reader.getIntent().getStringExtra("PLAY_MODE"));
		// A preview sets FLAG_SECURE on the reader's window.
		assertNotEquals(0, reader.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
		// 8 of the 20 seconds are spent before back closes the reader, leaving 12.
		AppHost.idle(8000);
		reader.get().onBackPressed();
		close(main, reader);

		// second opening: no notice, the popup comes when the 12 seconds left are spent
		ReaderFeaturesHost.tap(main, "Lire l'extrait");
		// An empty text list means no notice is shown on the second opening.
		assertEquals(List.of(), ReaderFeaturesHost.dialogTexts());
		reader = ReaderFeaturesHost.reader(main);
		// After 9 s, 17 of 20 seconds are spent and no popup is visible yet. idleUntil then waits
		// up to 15 s for the remaining time to run out.
		AppHost.idle(9000);
		assertEquals(null, popup());
		AppHost.idleUntil(() -> popup() != null, 15000);
		PopupWindow popup = popup();
		assertTrue(ReaderFeaturesHost.texts(popup.getContentView()).contains("Acheter 2,99 €"));
		assertTrue(popup.getContentView().getBackground() instanceof BitmapDrawable); // the blurred page
		assertNotNull(reader.get().getWindow().getDecorView().getWindowToken());
		// The popup's window token equals the reader's decor view token, so the popup is attached
		// to the reader's window.
		assertEquals(reader.get().getWindow().getDecorView().getWindowToken(),
				((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token);
		reader.get().onBackPressed(); // dismisses the popup, which closes the reader
		assertEquals("DEFAULT", close(main, reader).getStringExtra("READER_CLOSE_ACTION"));
		// Closing this way starts no purchase on main.
		assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

		// third opening: the time is spent, Buy closes the reader and starts the purchase
		ReaderFeaturesHost.tap(main, "Lire l'extrait");
		reader = ReaderFeaturesHost.reader(main);
		// The budget is already spent, so the popup must come within 3 s.
		AppHost.idleUntil(() -> popup() != null, 3000);
		popup().getContentView().findViewById(R.id.buy_issue_button).performClick();
		Intent result = close(main, reader);
		assertEquals("PURCHASE", result.getStringExtra("READER_CLOSE_ACTION"));
		assertEquals("ED002", result.getStringExtra("CONTENT_ID"));
		ShadowActivity.IntentForResult purchase = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.android.vending.billing.PURCHASE", purchase.intent.getAction());
		assertEquals(10001, purchase.requestCode);
	}

	@Test
	@Config(application = Application.class)
	public void theBuyPopupHiddenBeforeItsBackgroundIsBlurredStaysHidden() {
		// A plain Activity under a bare Application tests BuyIssuePopupHandler without the app
		// around it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BuyIssuePopupHandler handler = new BuyIssuePopupHandler();
		handler.showBuyIssuePopup(activity.findViewById(android.R.id.content));
		// hidePopup right after showBuyIssuePopup comes before the blurred background is ready.
		// After 1 s, no popup may be showing.
		handler.hidePopup();
		AppHost.idle(1000);
		assertEquals(null, popup());
	}

	@Test
	public void withoutItsEnrichmentsAnIssuesArticleModeAsksToBuyIt() throws Exception {
		// Set before the launch so the app reads this parameter at start.
		AppHost.server().setAppParameter("BillingDeliversEnrichements", 1);
		MainActivity main = AppHost.launch().get();
		ReaderFeaturesHost.openCover(main, "Éditions", "01/03/2024");
		ReaderFeaturesHost.tap(main, "Édition simple");
		ReaderFeaturesHost.waitFor(main, "Lire");
		ReaderFeaturesHost.tap(main, "Lire");
		assertEquals(List.of("Marslhebdo", "Ce numéro est payant. Voulez-vous l'acheter ?", "Non merci", "J'en profite"), ReaderFeaturesHost.dialogTexts());
		// Non merci still opens the reader, in play mode NO_ENRICHEMENTS.
		ReaderFeaturesHost.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle(1000);
		ActivityController<FCReadActivity> reader = ReaderFeaturesHost.reader(main);
		assertEquals("NO_ENRICHEMENTS", reader.getIntent().getStringExtra("PLAY_MODE"));

		reader.get().findViewById(R.id.reflow_button).performClick();
		AppHost.idle(500);
		assertEquals(List.of("Mode article", "Achetez le numéro pour le lire en mode article.", "Annuler", "Acheter"), ReaderFeaturesHost.dialogTexts());
		// The article-mode dialog starts nothing from the reader. Acheter finishes it with close
		// action PURCHASE, and main starts the billing intent.
		assertEquals(null, shadowOf(reader.get()).getNextStartedActivityForResult());
		ReaderFeaturesHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(300);
		Intent result = close(main, reader);
		assertEquals("PURCHASE", result.getStringExtra("READER_CLOSE_ACTION"));
		ShadowActivity.IntentForResult purchase = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.android.vending.billing.PURCHASE", purchase.intent.getAction());
	}
}

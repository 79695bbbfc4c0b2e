/*
 * Drives the app's start under Robolectric on a tall portrait screen and checks where that start
 * leads. Each test first shapes the test server through AppHost.server() (app data, campaigns, app
 * parameters), starts MainActivity through AppHost, and then reads the request paths recorded per
 * host, the title and selected menu row, the fragment in place or the dialog shown. Tests that
 * need two starts destroy the first activity, stop the server and call ShellHost.newProcess()
 * before the second start. startRecordingViews and waitForInterstitial serve the ad tests, and the
 * @After hook stops the server whatever the outcome.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.melvarex.AppHost;
import com.melvarex.controllers.LibraryScreenFragment;
import com.melvarex.controllers.SubscriptionScreenFragment;
import com.melvarex.fcad.FCAdView;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.SecureDataHandler;
import com.smartadserver.android.library.SASInterstitialView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The start: web services, billing, offline starts, the retry dialog and the interstitials. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellStartJobsTest {

	/**
	 * Path on the ad host whose request shows that the app looked for its own interstitial; tests
	 * check whether it is among that host's recorded paths.
	 */
	private static final String INTERSTITIAL = "/FCAdsV2/interstitial-start.json";

	@After
	public void stopServer() {
		// Runs after every test, passed or failed, so no test leaves the server answering into the
		// next one.
		AppHost.server().stop();
	}

	@Test
	public void onlineStartLoadsTheServicesRestoresPurchasesAndOpensTheDefaultEntry() throws Exception {
		// a subscription bought earlier on this device: the inventory query finds it, the server
		// gives its dates, then prices are asked and the interstitial is looked for
		IInAppBillingService.paid = true;
		// Buys the subscription product through IInAppBillingService before the app starts, so the
		// app's inventory query finds it; the purchase token is read from the purchase data JSON
		// so the purchase can be consumed at the end.
		Intent bought = IInAppBillingService.getService().getBuyIntent(3, "com.melvarex.marslhebdo", "com.melvarex.marslhebdo.abo1m", "subs", "")
				.getParcelable("BUY_INTENT");
		String token = new JSONObject(bought.getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
		try {
			ActivityController<MainActivity> controller = AppHost.start();
			// Set once more after AppHost.start() has built the controller, so it holds while the
			// started activity does its billing work.
			IInAppBillingService.paid = true;
			MainActivity activity = controller.start().resume().visible().get();
			AppHost.waitForMainScreen(activity);

			// The paths come in request order, which the indexOf comparisons below rely on.
			List<String> calls = ShellHost.paths("api.kiosk.example");
			assertTrue(calls.toString(), calls.contains("/v1.1/fetchAppInfos"));
			// indexOf gives -1 for a path never requested, so each check fails when the later call
			// is missing: without fetchContent, -1 > index of evolutiveMenu is false.
			assertTrue(calls.toString(), calls.indexOf("/v1.1/fetchContent") > calls.indexOf("/v1.1/evolutiveMenu"));
			assertTrue(calls.toString(), calls.indexOf("/v1.1/purchaseProductAndroid") > calls.indexOf("/v1.1/fetchContent"));
			assertTrue(ShellHost.paths("media.ads.example").contains(INTERSTITIAL));
			// The restored purchase, together with the dates the server returned, leaves a store
			// subscription that still counts as valid.
			assertTrue(SecureDataHandler.getSecureDataHandler().isAStoreSubscriptionStillValid());

			assertEquals("Éditions", ShellHost.title(activity));
			assertTrue(ShellHost.menuRow(activity, "Éditions").isSelected());
		} finally {
			// Consumed in finally, so the purchase made on the billing service does not outlast
			// this test even when an assertion fails.
			IInAppBillingService.getService().consumePurchase(3, "com.melvarex.marslhebdo", token);
		}
	}

	@Test
	public void defaultEntryIsTheNamedOneElseTheFirst() throws Exception {
		// put returns the same object, so menu is the app data's menu with its default changed,
		// and that object is what the server is given.
		JSONObject menu = ShellHost.appData().getJSONObject("menu").put("defaultMenuOnStart", "openContentByCategory:Gratuit");
		AppHost.server().setAppData("menu", menu);
		ActivityController<MainActivity> first = AppHost.launch();
		assertEquals("Gratuit", ShellHost.title(first.get()));
		assertTrue(ShellHost.menuRow(first.get(), "Gratuit").isSelected());
		first.pause().stop().destroy();
		AppHost.server().stop();

		ShellHost.newProcess();
		// The same menu object is edited again, with a name the test expects to match no entry, so
		// the start falls back to the first entry, Éditions.
		AppHost.server().setAppData("menu", menu.put("defaultMenuOnStart", "openContentByCategory:Kiosque"));
		MainActivity activity = AppHost.launch().get();
		assertEquals("Éditions", ShellHost.title(activity));
		assertTrue(ShellHost.menuRow(activity, "Éditions").isSelected());
	}

	@Test
	public void aLibraryOrSubscriptionFirstEntryWithoutDefaultOpensItsScreen() throws Exception {
		JSONObject menu = ShellHost.appData().getJSONObject("menu");
		JSONArray contents = menu.getJSONArray("contents");
		// Without a default, the first entry of contents decides which screen the start opens.
		menu.remove("defaultMenuOnStart");
		// The shipped menu's entry at index 4 comes first here and, as the assertion shows, opens
		// the subscription screen; the entry at index 0 follows it.
		AppHost.server().setAppData("menu", menu.put("contents", new JSONArray().put(contents.get(4)).put(contents.get(0))));
		ActivityController<MainActivity> first = AppHost.launch();
		assertTrue(ShellHost.content(first.get()) instanceof SubscriptionScreenFragment);
		first.pause().stop().destroy();
		AppHost.server().stop();

		ShellHost.newProcess();
		// Same again with the entry at index 3 first, which opens the library screen.
		AppHost.server().setAppData("menu", menu.put("contents", new JSONArray().put(contents.get(3)).put(contents.get(0))));
		assertTrue(ShellHost.content(AppHost.launch().get()) instanceof LibraryScreenFragment);
	}

	@Test
	public void startWithoutNetworkAfterAnOnlineOneUsesTheEncryptedRepliesKeptAndSkipsBillingAndAds() throws Exception {
		AppHost.launch().pause().stop().destroy();
		String kept = new String(Files.readAllBytes(new File(AppParameters.JSON_FILES_PATH, "fetchContent").toPath()), StandardCharsets.UTF_8);
		// ED004 is an issue the kept catalogue holds (it is found below), so a non-empty file
		// whose raw text lacks it shows that the reply is not kept in clear.
		assertFalse(kept.isEmpty() || kept.contains("ED004"));

		ShellHost.newProcess();
		ShellHost.network(false);
		// With an active campaign, a missing interstitial request below comes from the offline
		// start skipping ads, not from there being nothing to show.
		AppHost.server().setCampaignEnabled("Lancement numéro 3", true);
		// Drops the first start's requests, so the zero count below covers the offline start
		// alone.
		AppHost.server().clearRequests();
		MainActivity activity = AppHost.launch().get();

		assertEquals("Éditions", ShellHost.title(activity));
		assertEquals(10, ShellHost.menuRows(activity).size());
		assertNotNull(GenericMagDataHolder.getSharedInstance().getIssueByContentId("ED004"));
		// nothing asked of the web services nor of the ad server's interstitial
		assertEquals(0, ShellHost.paths("api.kiosk.example").size());
		assertFalse(ShellHost.paths("media.ads.example").contains(INTERSTITIAL));
	}

	@Test
	public void firstStartWithoutNetworkAsksToRetryAndGoesOnOnceTheNetworkIsBack() throws Exception {
		ShellHost.network(false);
		ActivityController<MainActivity> controller = AppHost.start();
		// Stopped after the controller is built and before the activity starts, so the first start
		// finds neither network nor server.
		AppHost.server().stop();
		controller.start().resume().visible();
		final MainActivity activity = controller.get();
		// Idles for up to 10000 ms until the first dialog appears.
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.internet_first_launch), shadowOf(dialog).getMessage().toString());
		// Not cancelable, so the positive button is the only way out; meanwhile the splash
		// fragment stays in place.
		assertFalse(shadowOf(dialog).isCancelable());
		assertNotNull(activity.getFragmentManager().findFragmentByTag(GenericConst.SPLASH_SCREEN_FRAGMENT_TAG));

		ShellHost.network(true);
		// Called only for its effect: it brings the stopped server back so that the retry finds it
		// answering.
		AppHost.server();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitForMainScreen(activity);
		assertFalse(dialog.isShowing());
		assertEquals("Éditions", ShellHost.title(activity));
	}

	@Test
	public void firstStartWhoseMenuFailsAsksToRetryAndGoesOnOnceItLoads() throws Exception {
		JSONObject menu = ShellHost.appData().getJSONObject("menu");
		// A null menu makes the menu load fail on the first start, which brings up the same retry
		// dialog as a start without network.
		AppHost.server().setAppData("menu", null);
		MainActivity activity = AppHost.start().start().resume().visible().get();
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// The menu is put back before the retry is pressed, so the second attempt gets it.
		AppHost.server().setAppData("menu", menu);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitForMainScreen(activity);
		assertEquals("Éditions", ShellHost.title(activity));
	}

	@Test
	public void aCategoryRestoredInANewProcessShowsBeforeTheCatalogueIsLoaded() throws Exception {
		ActivityController<MainActivity> first = AppHost.launch();
		Bundle state = new Bundle();
		// Saves the state of the screen the first start showed, then ends that activity before the
		// new process.
		first.saveInstanceState(state).pause().stop().destroy();
		ShellHost.newProcess();
		// Rebuilds the activity from the saved bundle in the fresh process, the way Android
		// restores it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create(state).start().resume().visible().get();
		// A short idle instead of waitForMainScreen, so the check runs before the catalogue has
		// loaded.
		AppHost.idle(500);
		assertTrue(ShellHost.content(activity) instanceof com.melvarex.controllers.MagContentsScreenFragment);
	}

	@Test
	public void interstitialCampaignShowsFullScreenGivesItsPeriodAndCloseLeadsToTheMainScreen() throws Exception {
		AppHost.server().setCampaignEnabled("Lancement numéro 3", true);
		MainActivity activity = AppHost.start().start().resume().visible().get();
		FCAdView ad = waitForInterstitial(activity);
		AppHost.screenshot(activity, "shell_interstitial");

		// A BitmapDrawable background shows that the campaign image was decoded and set.
		assertTrue(((ImageView) ad.findViewById(R.id.image_background)).getDrawable() instanceof BitmapDrawable);
		View close = ad.findViewById(R.id.close_button);
		assertEquals(View.VISIBLE, close.getVisibility());
		// the campaign's period (2024-01-31 to 2024-02-29) gives issue 3, not issue 2
		SecureDataHandler rights = SecureDataHandler.getSecureDataHandler();
		// The rights are read through the shared SecureDataHandler while the interstitial is still
		// showing, before it is closed.
		assertTrue(rights.isIssueOwned("Editions", GenericMagDataHolder.getSharedInstance().getIssueByContentId("ED003")));
		assertFalse(rights.isIssueOwned("Editions", GenericMagDataHolder.getSharedInstance().getIssueByContentId("ED002")));

		// Closing the ad ends the start on the main screen.
		close.performClick();
		AppHost.waitForMainScreen(activity);
		assertEquals("Éditions", ShellHost.title(activity));
	}

	@Test
	public void interstitialClickOpensItsUrlAndGoesOnToTheMainScreen() throws Exception {
		AppHost.server().setCampaignEnabled("Lancement numéro 3", true);
		MainActivity activity = AppHost.start().start().resume().visible().get();
		// Clicks the ad view itself, not its close button.
		waitForInterstitial(activity).performClick();

		// The click starts an ACTION_VIEW intent for the campaign's link, taken from the shadow
		// activity's started intents.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://web.kiosk.example/menu/lancement", view.getDataString());
		AppHost.waitForMainScreen(activity);
		assertEquals("Éditions", ShellHost.title(activity));
	}

	@Test
	public void withoutCampaignNoAdShowsAndWithSasIdsTheSasAdIsAskedFor() throws Exception {
		List<Class<?>> views = new ArrayList<Class<?>>();
		ActivityController<MainActivity> first = startRecordingViews(views);
		AppHost.waitForMainScreen(first.get());
		// Without a campaign the ad file is still requested, but no FCAdView is created.
		assertTrue(ShellHost.paths("media.ads.example").contains(INTERSTITIAL));
		assertFalse(views.toString(), views.contains(FCAdView.class));
		first.pause().stop().destroy();
		AppHost.server().stop();

		ShellHost.newProcess();
		AppHost.server().setCampaignEnabled("Lancement numéro 3", true);
		// With the three SAS ids set, an SASInterstitialView is created and the ad host's
		// interstitial file is not requested.
		AppHost.server().setAppParameter("SASFormatID_Android", "12");
		AppHost.server().setAppParameter("SASPageID_Android", "home");
		AppHost.server().setAppParameter("SASSiteID_Android", "34");
		// Cleared so that only the second start's views are counted.
		views.clear();
		MainActivity activity = startRecordingViews(views).get();
		AppHost.waitForMainScreen(activity);
		assertTrue(views.toString(), views.contains(SASInterstitialView.class));
		assertFalse(ShellHost.paths("media.ads.example").contains(INTERSTITIAL));
		assertEquals("Éditions", ShellHost.title(activity));
	}

	/**
	 * Registers the callback on the activity's fragment manager before start(), so fragments added
	 * while the start runs are seen; true also reports fragments nested in other fragments. Each
	 * fragment view's class is appended to views in creation order.
	 */
	private static ActivityController<MainActivity> startRecordingViews(final List<Class<?>> views) {
		ActivityController<MainActivity> controller = AppHost.start();
		controller.get().getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
				views.add(v.getClass());
			}
		}, true);
		return controller.start().resume().visible();
	}

	/**
	 * Idles for up to 20000 ms until the interstitial fragment is attached and has a view, idles
	 * 300 ms more, then returns that view cast to FCAdView; a root view of another class ends the
	 * test with a ClassCastException.
	 */
	private static FCAdView waitForInterstitial(final MainActivity activity) {
		AppHost.idleUntil(() -> {
			Fragment fragment = activity.getFragmentManager().findFragmentByTag(GenericConst.INTERSTITIEL_FRAGMENT_TAG);
			return fragment != null && fragment.getView() != null;
		}, 20000);
		AppHost.idle(300);
		return (FCAdView) activity.getFragmentManager().findFragmentByTag(GenericConst.INTERSTITIEL_FRAGMENT_TAG).getView();
	}
}

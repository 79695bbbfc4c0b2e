/*
 * Launches the app against server data that each test may edit first, through ShellHost.appData
 * and the AppHost.server setters. It then taps menu rows with ShellHost.tapMenu and checks the
 * fragment shown, the selected row or the intent started. Back handling is checked through
 * onBackPressed with toasts and isFinishing, the share button through its chooser intent, and the
 * banner by rewriting its click URL. assertOpens, clickBanner and waitForBanner are
 * package-visible helpers, and the server is stopped after every test.
 */
package com.melvarex.marslhebdo;

import static com.melvarex.marslhebdo.ShelfDriver.covers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.controllers.AboutScreenFragment;
import com.melvarex.controllers.ApplicationsScreenFragment;
import com.melvarex.controllers.CorporateContentsScreenFragment;
import com.melvarex.controllers.LibraryScreenFragment;
import com.melvarex.controllers.MagContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.SettingsScreenFragment;
import com.melvarex.controllers.SubscriptionScreenFragment;
import com.melvarex.controllers.WebContentScreenFragment;
import com.melvarex.fcad.FCAdView;
import com.melvarex.views.MagContentsView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The menu and what a tap on each entry opens, back, share, the menu button and the banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MenuJobsTest {

	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void menuListsEveryEntryWithItsIconAndEachTapOpensItsScreen() throws Exception {
		// Appends a kiosk entry whose open mode names the kiosk to the served menu; menuNames then
		// lists it first, ahead of the catalogue entries, even though it was appended last.
		JSONObject menu = ShellHost.appData().getJSONObject("menu");
		menu.getJSONArray("contents").put(new JSONObject().put("name", "Kiosque ACME").put("openMode", "openKioskByName:ACME").put("icon", "private.png"));
		AppHost.server().setAppData("menu", menu);
		Activity activity = AppHost.launch().get();

		for (TextView row : ShellHost.menuRows(activity)) {
			// Index 0 of getCompoundDrawables is the left drawable; every row must have one, the
			// added kiosk row included.
			assertNotNull(row.getText() + " has no icon", row.getCompoundDrawables()[0]);
		}
		assertEquals(Arrays.asList("Kiosque ACME", "Éditions", "Hors-séries", "Gratuit", "Bibliothèque", "Abonnement", "Nos applications",
				"Le site", "Facebook", "Réglages", "Crédits"), ShellHost.menuNames(activity));

		ShellHost.tapMenu(activity, "Hors-séries");
		assertTrue(ShellHost.content(activity) instanceof MagContentsScreenFragment);
		assertEquals("Hors-séries", ShellHost.title(activity));
		assertEquals(2, covers(activity).size());
		ShellHost.tapMenu(activity, "Kiosque ACME");
		// Polls up to 10 s until the corporate contents screen is shown with its two covers,
		// instead of relying on a fixed idle.
		AppHost.idleUntil(() -> ShellHost.content(activity) instanceof CorporateContentsScreenFragment && covers(activity).size() == 2, 10000);
		assertOpens(activity, "Bibliothèque", LibraryScreenFragment.class);
		assertOpens(activity, "Abonnement", SubscriptionScreenFragment.class);
		assertOpens(activity, "Nos applications", ApplicationsScreenFragment.class);
		assertOpens(activity, "Réglages", SettingsScreenFragment.class);
		assertOpens(activity, "Crédits", AboutScreenFragment.class);
		assertOpens(activity, "Le site", WebContentScreenFragment.class);
		// The web screen loads the site entry's URL as served in the menu data.
		assertEquals("https://web.kiosk.example/menu/site", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
		ShellHost.tapMenu(activity, "Facebook");
		// This entry opens no screen inside the app; it starts an ACTION_VIEW intent on its URL.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://web.kiosk.example/menu/facebook", browser.getDataString());
	}

	@Test
	public void severalWebEntriesOpenTheirOwnUrlAndWebInsideWithoutNetworkOffersRetry() throws Exception {
		JSONObject menu = ShellHost.appData().getJSONObject("menu");
		menu.getJSONArray("contents").put(new JSONObject().put("name", "Le blog").put("openMode", "openWebViewInside")
				.put("url", "https://web.kiosk.example/menu/blog").put("icon", "web_menu.png"))
				.put(new JSONObject().put("name", "Twitter").put("openMode", "openWebViewOutside")
						.put("url", "https://web.kiosk.example/menu/twitter").put("icon", "twitter.png"));
		AppHost.server().setAppData("menu", menu);
		Activity activity = AppHost.launch().get();

		// The site entry is opened again after the blog one, so a web screen already shown must
		// switch back to the first URL rather than keep the last one.
		String[][] web = {{"Le site", "https://web.kiosk.example/menu/site"}, {"Le blog", "https://web.kiosk.example/menu/blog"},
				{"Le site", "https://web.kiosk.example/menu/site"}};
		for (String[] entry : web) {
			ShellHost.tapMenu(activity, entry[0]);
			assertEquals(entry[0], ShellHost.title(activity));
			assertEquals(entry[1], shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
		}
		ShellHost.tapMenu(activity, "Twitter");
		assertEquals("https://web.kiosk.example/menu/twitter", shadowOf(activity).getNextStartedActivity().getDataString());
		ShellHost.tapMenu(activity, "Facebook");
		assertEquals("https://web.kiosk.example/menu/facebook", shadowOf(activity).getNextStartedActivity().getDataString());

		// Leaves the web screens before going offline, so the blog entry is opened from a non-web
		// screen.
		ShellHost.tapMenu(activity, "Éditions");
		ShellHost.network(false);
		ShellHost.tapMenu(activity, "Le blog");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.error_no_network), shadowOf(dialog).getMessage().toString());
		// Offline, the web view stays hidden behind a dialog with the no-network message; with the
		// network back, the dialog's positive button retries and the view loads the blog URL.
		assertEquals(View.GONE, activity.findViewById(R.id.web_view).getVisibility());
		ShellHost.network(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view).getVisibility());
		assertEquals("https://web.kiosk.example/menu/blog", shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void withTheSubscriptionEntryHiddenEachRowOpensTheEntryTapped() throws Exception {
		// With this subscription type and an empty store subscription list, the subscription row
		// is left out; each remaining row must still open its own screen and not the screen of the
		// row that was at its position before.
		AppHost.server().setAppParameter("SubscriptionType", 2);
		AppHost.server().setAppData("storeSubscriptions", new JSONArray());
		Activity activity = AppHost.launch().get();
		assertEquals(Arrays.asList("Éditions", "Hors-séries", "Gratuit", "Bibliothèque", "Nos applications", "Le site", "Facebook",
				"Réglages", "Crédits"), ShellHost.menuNames(activity));

		assertOpens(activity, "Bibliothèque", LibraryScreenFragment.class);
		assertOpens(activity, "Nos applications", ApplicationsScreenFragment.class);
		assertOpens(activity, "Le site", WebContentScreenFragment.class);
		assertOpens(activity, "Réglages", SettingsScreenFragment.class);
		assertOpens(activity, "Crédits", AboutScreenFragment.class);
		ShellHost.tapMenu(activity, "Facebook");
		assertEquals("https://web.kiosk.example/menu/facebook", shadowOf(activity).getNextStartedActivity().getDataString());

		// the banner's page link selects its own row
		ShellHost.tapMenu(activity, "Gratuit");
		clickBanner(activity, "http://page=openSettings");
		assertTrue(ShellHost.content(activity) instanceof SettingsScreenFragment);
		assertTrue(ShellHost.menuRow(activity, "Réglages").isSelected());
		assertFalse(ShellHost.menuRow(activity, "Crédits").isSelected());
	}

	@Test
	public void backClosesTheMenuThenAsksBeforeLeavingAndTheDetailsGoBackToTheList() throws Exception {
		Activity activity = AppHost.launch().get();
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(400);
		activity.onBackPressed();
		AppHost.idle(400);
		// The first back only closes the open menu; the activity keeps running.
		assertFalse(MainFragment.getSlidingMenu().isMenuShowing());
		assertFalse(activity.isFinishing());

		covers(activity).get(1).performClick();
		AppHost.idle(500);
		MagContentsView contents = (MagContentsView) ShellHost.content(activity).getView();
		// Tapping the second cover shows the details view at index 1 of the contents view; back
		// returns to index 0, the list, without the leave toast.
		assertEquals(1, contents.getShowingViewIndex());
		activity.onBackPressed();
		AppHost.idle(500);
		assertEquals(0, contents.getShowingViewIndex());
		assertNull(ShadowToast.getLatestToast());

		// On the list, the first back only shows the leave toast and a second back a second later
		// finishes the activity.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.back_toast_message), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		AppHost.idle(1000);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
	public void aTabletTurnedWithTheMenuOpenKeepsItBesideAndBackAsksBeforeLeaving() throws Exception {
		ActivityController<MainActivity> controller = AppHost.launch();
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(400);
		// Adds the landscape qualifier and recreates the activity as a rotation would, with the
		// menu left open; back must still give the leave toast. The final click has no assertion
		// and passes if the menu button can be pressed after recreation.
		RuntimeEnvironment.setQualifiers("+land");
		Activity activity = controller.recreate().get();
		AppHost.idle(500);
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.back_toast_message), ShadowToast.getTextOfLatestToast());
		ShellHost.content(activity).getView().findViewById(R.id.open_menu_button).performClick();
	}

	@Test
	public void backAfterTwoSecondsAsksAgain() throws Exception {
		Activity activity = AppHost.launch().get();
		activity.onBackPressed();
		// Waits past the two-second window, so the second back shows a second toast instead of
		// finishing.
		AppHost.idle(2200);
		activity.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void shareSendsTheAppsNameAndShareUrlAndTheMenuButtonOpensAndClosesTheMenu() throws Exception {
		Activity activity = AppHost.launch().get();
		View screen = ShellHost.content(activity).getView();
		screen.findViewById(R.id.share_button).performClick();
		// Share starts a chooser wrapping an ACTION_SEND intent whose subject and text carry the
		// app's name and its store share URL as served.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.select_app_to_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Découvrez Marslhebdo", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Je lis Marslhebdo sur mon mobile : https://web.kiosk.example/store/com.melvarex.marslhebdo",
				share.getStringExtra(Intent.EXTRA_TEXT));

		screen.findViewById(R.id.open_menu_button).performClick();
		AppHost.idle(500);
		assertTrue(MainFragment.getSlidingMenu().isMenuShowing());
		screen.findViewById(R.id.open_menu_button).performClick();
		AppHost.idle(500);
		assertFalse(MainFragment.getSlidingMenu().isMenuShowing());
	}

	/** Clicks the category screen's banner, its link being the given one. */
	static void clickBanner(Activity activity, String url) {
		FCAdView banner = waitForBanner(activity);
		// Rewrites the current ad entry's click URL before clicking, so the test decides where the
		// banner leads instead of the served ad data.
		banner.getFCAdObject().getData().getCurrentEntrie().clickURL = url;
		banner.performClick();
		AppHost.idle(800);
	}

	static FCAdView waitForBanner(final Activity activity) {
		// Polls up to 10 s until the shown content is the category screen and its banner has an ad
		// object, which can still be null just after the screen appears.
		AppHost.idleUntil(() -> {
			Fragment screen = ShellHost.content(activity);
			return screen instanceof MagContentsScreenFragment && ((MagContentsView) screen.getView()).getBannerView().getFCAdObject() != null;
		}, 10000);
		return ((MagContentsView) ShellHost.content(activity).getView()).getBannerView();
	}

	/**
	 * Taps the named row, then requires both the expected fragment class and the tapped row's
	 * selected state; the failure message names the fragment actually shown.
	 */
	static void assertOpens(Activity activity, String name, Class<?> screen) {
		ShellHost.tapMenu(activity, name);
		assertTrue(name + " opened " + ShellHost.content(activity), screen.isInstance(ShellHost.content(activity)));
		assertTrue(ShellHost.menuRow(activity, name).isSelected());
	}
}

/*
 * Robolectric tests for the shell's menu screens: settings with the device and version lines and
 * the mail of the device id, the credits screen, the associated applications grid, the promotional
 * banner, and the hits the statistics libraries record. Each test launches the app against the
 * stub server and moves through the menu with ShellHost.tapMenu. It reads the screen shown through
 * ShellHost.content, and reads what each library sent from the static SENT lists of FlurryAgent,
 * the AT Internet Tracker and the Google Analytics Tracker. Some tests change static AppParameters
 * flags directly. The teardown stops the server and clears the developer-identity flag, so a later
 * test does not find it set.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.atinternet.tracker.Tracker;
import com.flurry.android.FlurryAgent;
import com.melvarex.AppHost;
import com.melvarex.controllers.AboutScreenFragment;
import com.melvarex.controllers.ApplicationsScreenFragment;
import com.melvarex.controllers.CorporateContentsScreenFragment;
import com.melvarex.controllers.LibraryScreenFragment;
import com.melvarex.controllers.MagContentsScreenFragment;
import com.melvarex.controllers.SubscriptionScreenFragment;
import com.melvarex.fcad.FCAdView;
import com.melvarex.model.AppParameters;
import com.melvarex.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Settings, credits, associated applications, the banner and the statistics the shell sends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellScreensJobsTest {

	@After
	public void stopServer() {
		AppHost.server().stop();
		// The credits test sets this static flag. It would otherwise stay set for the following
		// tests in the same JVM.
		AppParameters.IS_DEVELOPER_IDENTITY_HIDDEN = false;
	}

	@Test
	public void settingsShowTheVersionsAndSendTheDeviceIdByMail() throws Exception {
		Activity activity = AppHost.launch().get();
		ShellHost.tapMenu(activity, "Réglages");
		List<String> texts = AppHost.shownTexts(activity);
		assertTrue(texts.toString(), texts.contains("Version de l'application : 1.0"));
		assertTrue(texts.toString(), texts.contains("Version du lecteur : 1.0"));
		// With the default parameters the device is of neither reader kind, so the device line is
		// hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.reader_device_text_view).getVisibility());

		activity.findViewById(R.id.send_udid_button).performClick();
		// The button starts an email-client chooser that wraps the mail intent, so the mail is
		// read from the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.choose_email_client), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(activity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is four lines joined by "\n": device id, manufacturer, model and application
		// version.
		assertEquals("Identifiant : " + AppHost.DEVICE_ID + "\nFabricant : " + Build.MANUFACTURER + "\nModèle : " + Build.MODEL
				+ "\nVersion de l'application : 1.0", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingsNameTheDeviceKindAndWithoutMailAppSayIt() throws Exception {
		// With both server parameters set, settings show the combined device text. The next steps
		// clear one static flag at a time and expect the matching single text.
		AppHost.server().setAppParameter("isFreeDevice", 1);
		AppHost.server().setAppParameter("isMozzoReaderDevice", 1);
		Activity activity = AppHost.launch().get();
		ShellHost.tapMenu(activity, "Réglages");
		assertEquals(activity.getString(R.string.mozzo_and_free_reader_device), deviceText(activity));
		AppParameters.IS_MOZZO_READER_DEVICE = false;
		assertEquals(activity.getString(R.string.free_reader_device), reopenSettings(activity));
		AppParameters.IS_FREE_DEVICE = false;
		AppParameters.IS_MOZZO_READER_DEVICE = true;
		assertEquals(activity.getString(R.string.mozzo_reader_device), reopenSettings(activity));

		// checkActivities(true) makes starting an activity that nothing resolves fail, so the mail
		// chooser cannot start and the app shows the no_email_client toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.send_udid_button).performClick();
		assertEquals(activity.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void creditsShowTheAboutScreenWithTheDeveloperUnlessHidden() throws Exception {
		Activity activity = AppHost.launch().get();
		ShellHost.tapMenu(activity, "Crédits");
		// Screenshots depend on the class's NATIVE graphics mode, which lets the views really
		// draw.
		AppHost.screenshot(activity, "shell_credits");
		assertTrue(AppHost.shownTexts(activity).contains(activity.getString(R.string.shell_developer_identity)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.brand_logo_image_view).getVisibility());

		// Going to Réglages and back to Crédits rebuilds the about screen, so it reads the flag
		// again. The brand logo and the developer identity disappear, while the proposed-by line
		// stays.
		AppParameters.IS_DEVELOPER_IDENTITY_HIDDEN = true;
		ShellHost.tapMenu(activity, "Réglages");
		ShellHost.tapMenu(activity, "Crédits");
		assertFalse(AppHost.shownTexts(activity).contains(activity.getString(R.string.shell_developer_identity)));
		assertEquals(View.GONE, activity.findViewById(R.id.brand_logo_image_view).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.proposed_by_text_view).getVisibility());
	}

	@Test
	public void associatedAppsShowTheirGridAndATapLaunchesTheAppOrItsStorePage() throws Exception {
		Activity activity = AppHost.launch().get();
		// Registering a launcher activity for the marscuisine package makes that app look
		// installed. Marssport gets no registration and so counts as not installed.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.melvarex.marscuisine";
		launcher.activityInfo.name = "com.melvarex.marscuisine.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.melvarex.marscuisine"), launcher);

		ShellHost.tapMenu(activity, "Nos applications");
		final GridView grid = (GridView) activity.findViewById(R.id.applications_grid_view);
		// Waits for both cells and for the second cell's image to load as a bitmap, so the
		// screenshot and the text checks see the finished grid.
		AppHost.idleUntil(() -> grid.getChildCount() == 2
				&& ((ImageView) grid.getChildAt(1).findViewById(R.id.application_image_view)).getDrawable() instanceof BitmapDrawable, 10000);
		AppHost.screenshot(activity, "shell_apps");
		List<String> texts = AppHost.shownTexts(activity);
		assertTrue(texts.toString(), texts.containsAll(List.of("Nos applications", "Mars Sport", "Toute l'actualité sportive de la semaine",
				"Mars Cuisine", "Une recette par jour")));
		assertTrue(((ImageView) grid.getChildAt(0).findViewById(R.id.application_image_view)).getDrawable() instanceof BitmapDrawable);

		// The app that is not installed opens its store page with ACTION_VIEW. The installed one,
		// tapped next, is launched through its own package.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://web.kiosk.example/store/com.melvarex.marssport", store.getDataString());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("com.melvarex.marscuisine", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void associatedAppsThatCannotBeLoadedSayIt() throws Exception {
		Activity activity = AppHost.launch().get();
		// The server stops after launch, so loading the associated applications fails, a toast is
		// shown and the grid stays empty.
		AppHost.server().stop();
		ShellHost.tapMenu(activity, "Nos applications");
		AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
		assertEquals(activity.getString(R.string.failed_to_load_associated_apps), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((GridView) activity.findViewById(R.id.applications_grid_view)).getChildCount());
	}

	@Test
	public void associatedAppsFailingAfterTheUserLeftLeaveTheNextScreenShown() throws Exception {
		// No application data and a reply delayed by 1500 ms let the user move to Réglages before
		// the request fails.
		AppHost.server().setAppData("associatedApplications", null);
		AppHost.server().delay("getAssociatedApplications", 1500);
		Activity activity = AppHost.launch().get();
		ShellHost.tapMenu(activity, "Nos applications");
		ShellHost.tapMenu(activity, "Réglages");
		long replied = System.currentTimeMillis() + 2000;
		// Idles until 2000 ms have passed, longer than the 1500 ms delay, so the late failure has
		// arrived before the screen is checked.
		AppHost.idleUntil(() -> System.currentTimeMillis() > replied, 5000);
		assertTrue(ShellHost.content(activity) instanceof com.melvarex.controllers.SettingsScreenFragment);
	}

	@Test
	public void statisticsServicesGetTheLaunchScreenAndClickTagsAndOjdGetsTheDownload() throws Exception {
		Activity activity = AppHost.launch().get();
		// At launch Flurry records applicationLaunching, the Tracker records the launch and
		// category views with the site id, and Google Analytics records the Editions screen.
		assertTrue(FlurryAgent.SENT.toString(), FlurryAgent.SENT.contains("applicationLaunching"));
		assertTrue(Tracker.SENT.toString(), has(Tracker.SENT, "view lancement_application chapters=[] level2=1 site=512345"));
		assertTrue(Tracker.SENT.toString(), has(Tracker.SENT, "view accueil_categorie chapters=[] level2=2 site=512345"));
		assertTrue(gaScreens().contains("UA-100000-1 Editions"));

		ShellHost.tapMenu(activity, "Réglages");
		assertTrue(FlurryAgent.SENT.contains("settings"));
		assertTrue(has(Tracker.SENT, "view accueil_réglages chapters=[] level2=6"));
		assertTrue(gaScreens().contains("UA-100000-1 Settings"));
		activity.findViewById(R.id.share_button).performClick();
		assertTrue(FlurryAgent.SENT.contains("shareApplication"));
		assertTrue(Tracker.SENT.toString(), has(Tracker.SENT, "touch partage chapters=[] level2=2"));

		ShellHost.tapMenu(activity, "Gratuit");
		// Downloading the first free issue through its top button sends an audience hit to the ojd
		// host; the wait lasts until such a request has been recorded.
		ShelfDriver.covers(activity).get(0).performClick();
		AppHost.idle(500);
		ShellHost.content(activity).getView().findViewById(R.id.top_button).performClick();
		AppHost.idleUntil(() -> !ShellHost.paths("ojd.audience.example").isEmpty(), 10000);
		StubServer.Request hit = null;
		// The loop keeps the last request to the ojd host, so the checks read the latest hit.
		for (StubServer.Request request : AppHost.server().requests()) {
			hit = request.host.equals("ojd.audience.example") ? request : hit;
		}
		assertEquals("marslhebdo", hit.params.get("site"));
		assertEquals("FR001", hit.params.get("cible"));
		assertEquals("20240210", hit.params.get("n"));
	}

	@Test
	public void withoutKeysNoStatisticIsSent() throws Exception {
		// Removing all four keys leaves each statistics service without a configuration, so the
		// sum of the three SENT lists must be zero.
		for (String key : new String[] {"FlurryKeyAndroid", "XiTiSiteID_Android", "XiTiSubDomain_Android", "googleAnalyticsTrackingId"}) {
			AppHost.server().setAppParameter(key, null);
		}
		Activity activity = AppHost.launch().get();
		ShellHost.tapMenu(activity, "Réglages");
		activity.findViewById(R.id.share_button).performClick();
		assertEquals(0, FlurryAgent.SENT.size() + Tracker.SENT.size() + com.google.android.gms.analytics.Tracker.SENT.size());
	}

	@Test
	public void bannerOpensTheSubscriptionStoreAndSelectsItInTheMenu() throws Exception {
		Activity activity = AppHost.launch().get();
		FCAdView banner = MenuJobsTest.waitForBanner(activity);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		AppHost.idle(800);
		assertTrue(ShellHost.content(activity) instanceof SubscriptionScreenFragment);
		// The STORE tag marks the store subscription screen; the editor link below opens the same
		// fragment with the EDITOR tag.
		assertEquals("STORE", ShellHost.content(activity).getTag());
		assertTrue(ShellHost.menuRow(activity, "Abonnement").isSelected());
		assertFalse(ShellHost.menuRow(activity, "Éditions").isSelected());
	}

	@Test
	public void bannerPageLinksOpenTheirScreenAndOtherLinksTheBrowser() throws Exception {
		JSONObject menu = ShellHost.appData().getJSONObject("menu");
		// Adds a menu entry that opens a private kiosk by name, so the page=ACME link has a row,
		// "Kiosque ACME", to select.
		menu.getJSONArray("contents").put(new JSONObject().put("name", "Kiosque ACME").put("openMode", "openKioskByName:ACME").put("icon", "private.png"));
		AppHost.server().setAppData("menu", menu);
		Activity activity = AppHost.launch().get();
		// Each row gives the banner link, the fragment class it must open and the menu row that
		// must end up selected.
		Object[][] links = {{"http://page=HorsSeries", MagContentsScreenFragment.class, "Hors-séries"},
				{"http://page=openEditorSubscription&option=editor", SubscriptionScreenFragment.class, "Abonnement"},
				{"http://page=openLibrary", LibraryScreenFragment.class, "Bibliothèque"},
				{"http://page=openAssociatedApps", ApplicationsScreenFragment.class, "Nos applications"},
				{"http://page=openCredits", AboutScreenFragment.class, "Crédits"},
				{"http://page=ACME", CorporateContentsScreenFragment.class, "Kiosque ACME"}};
		for (Object[] link : links) {
			// Returning to Gratuit before each link keeps the previous link's screen from already
			// being shown.
			ShellHost.tapMenu(activity, "Gratuit");
			MenuJobsTest.clickBanner(activity, (String) link[0]);
			// Wraps the timeout so that the failure names the link and the fragment actually
			// shown.
			try {
				AppHost.idleUntil(() -> ((Class<?>) link[1]).isInstance(ShellHost.content(activity)), 5000);
			} catch (AssertionError e) {
				throw new AssertionError(link[0] + " opened " + ShellHost.content(activity));
			}
			assertTrue(link[0] + " selects " + link[2], ShellHost.menuRow(activity, (String) link[2]).isSelected());
			if (link[1] == SubscriptionScreenFragment.class) {
				assertEquals("EDITOR", ShellHost.content(activity).getTag());
			}
		}

		ShellHost.tapMenu(activity, "Gratuit");
		// A link that does not use the page= form goes to the browser through a started activity,
		// and the free contents stay shown.
		MenuJobsTest.clickBanner(activity, "https://web.kiosk.example/promo");
		assertEquals("https://web.kiosk.example/promo", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(ShellHost.content(activity) instanceof MagContentsScreenFragment);
	}

	private static String deviceText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.reader_device_text_view)).getText().toString();
	}

	/**
	 * Passing through Crédits makes Réglages build its screen again, so the device text reflects
	 * the static flags just changed.
	 */
	private static String reopenSettings(Activity activity) {
		ShellHost.tapMenu(activity, "Crédits");
		ShellHost.tapMenu(activity, "Réglages");
		return deviceText(activity);
	}

	/**
	 * Matches by prefix, because each recorded hit can carry more fields after the ones checked.
	 * The scan holds the list's lock.
	 */
	private static boolean has(List<String> hits, String start) {
		synchronized (hits) {
			for (String hit : hits) {
				if (hit.startsWith(start)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The screens Google Analytics got, as "trackingId screenName". */
	private static List<String> gaScreens() {
		List<String> screens = new java.util.ArrayList<String>();
		// Holds the lock of the Google Analytics Tracker's SENT list while copying the hits into
		// "trackingId screenName" strings.
		synchronized (com.google.android.gms.analytics.Tracker.SENT) {
			for (Map<String, String> hit : com.google.android.gms.analytics.Tracker.SENT) {
				screens.add(hit.get("trackingId") + " " + hit.get("screenName"));
			}
		}
		return screens;
	}
}

/*
 * Drives the main activity through a kiosk login to check the kiosk's cover list: text search, the
 * two sort buttons, and where the kiosk's downloads are kept. Both tests log in with the same
 * credentials, so the server's kiosk data yields the same two issues, and the shelf is read back
 * through ShelfDriver.coverDates after each step. Kiosk downloads are expected in a folder named
 * by Utils.md5 of the login, and the library lists them only while that kiosk is logged in.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvarex.AppHost;
import com.melvarex.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.widget.EditText;

import com.melvarex.controllers.MainFragment;
import com.melvarex.model.AppParameters;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskContentsTest {

	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void kioskShowsItsIssuesSearchesSortsAndKeepsItsDownloadsInTheLoginsFolder() throws Exception {
		MainActivity activity = AppHost.launch().get();
		ShelfDriver.kioskLogin(activity, "acme", "acme2024");
		assertTrue(AppHost.shownTexts(activity).contains("Kiosque ACME"));
		assertEquals(Arrays.asList("Bilan de l'année", "Voeux de la direction"), ShelfDriver.coverDates(activity));

		// The first search tap opens the field and the second one closes it and restores the full
		// list, so the filter lasts only while the field is open; "VOEUX" matching "Voeux" shows
		// the search ignores case.
		tap(activity, R.id.search_button);
		((EditText) activity.findViewById(R.id.search_edit_text)).setText("VOEUX");
		AppHost.idle(300);
		assertEquals(Arrays.asList("Voeux de la direction"), ShelfDriver.coverDates(activity));
		tap(activity, R.id.search_button);
		assertEquals(Arrays.asList("Bilan de l'année", "Voeux de la direction"), ShelfDriver.coverDates(activity));

		// each tap turns the order round, the first one to descending
		tap(activity, R.id.sort_by_name_button);
		assertEquals(Arrays.asList("Voeux de la direction", "Bilan de l'année"), ShelfDriver.coverDates(activity));
		tap(activity, R.id.sort_by_name_button);
		assertEquals(Arrays.asList("Bilan de l'année", "Voeux de la direction"), ShelfDriver.coverDates(activity));
		// After the name sort has come back to ascending, the first date tap still puts Bilan
		// first and only the second date tap reverses the order.
		tap(activity, R.id.sort_by_date_button);
		assertEquals(Arrays.asList("Bilan de l'année", "Voeux de la direction"), ShelfDriver.coverDates(activity));
		tap(activity, R.id.sort_by_date_button);
		assertEquals(Arrays.asList("Voeux de la direction", "Bilan de l'année"), ShelfDriver.coverDates(activity));

		// Kiosk downloads go under a per-login folder named by Utils.md5 of the login; the next
		// check confirms the file did not also land where ShelfDriver.issueFile looks.
		File folder = new File(AppParameters.ISSUE_FILES_PATH, Utils.md5("acme"));
		ShelfDriver.download(activity, "Bilan de l'année", new File(folder, "K001.mz"));
		assertFalse(ShelfDriver.issueFile("K001.mz").exists());
		ShelfDriver.openMenu(activity, "Bibliothèque");
		assertEquals(Arrays.asList("Bilan de l'année"), ShelfDriver.coverDates(activity));

		// logged out, the kiosk's issues leave the library (their files stay)
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(300);
		// With a kiosk logged in, this same button logs out; the longer idle lets the logout
		// finish before the library is reopened.
		tap(activity, R.id.kiosque_login_button);
		AppHost.idle(1000);
		ShelfDriver.openMenu(activity, "Bibliothèque");
		assertEquals(Arrays.asList(), ShelfDriver.coverDates(activity));
		assertTrue(new File(folder, "K001.mz").isFile());
	}

	@Test
	public void anUnmatchedSearchShowsNothingUntilBackAndALoginAgainBringsBackTheKiosksDownloads() throws Exception {
		MainActivity activity = AppHost.launch().get();
		ShelfDriver.kioskLogin(activity, "acme", "acme2024");
		tap(activity, R.id.search_button);
		((EditText) activity.findViewById(R.id.search_edit_text)).setText("rapport");
		AppHost.idle(300);
		assertEquals(Arrays.asList(), ShelfDriver.coverDates(activity));
		// Back while the search is open closes the field and brings back the full, unfiltered
		// list.
		activity.onBackPressed();
		AppHost.idle(300);
		assertFalse(activity.findViewById(R.id.search_edit_text).isShown());
		assertEquals(Arrays.asList("Bilan de l'année", "Voeux de la direction"), ShelfDriver.coverDates(activity));

		File folder = new File(AppParameters.ISSUE_FILES_PATH, Utils.md5("acme"));
		ShelfDriver.download(activity, "Voeux de la direction", new File(folder, "K002.mz"));
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(300);
		tap(activity, R.id.kiosque_login_button);
		AppHost.idle(1000);
		// The same login maps back to the same md5-named folder, so the issue downloaded before
		// the logout shows in the library again without a new download.
		ShelfDriver.kioskLogin(activity, "acme", "acme2024");
		ShelfDriver.openMenu(activity, "Bibliothèque");
		assertEquals(Arrays.asList("Voeux de la direction"), ShelfDriver.coverDates(activity));
	}

	/**
	 * Clicks the view by id, then idles 300 ms so the click's effects show before the next
	 * assertion; every button press in these tests goes through it.
	 */
	private static void tap(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		AppHost.idle(300);
	}
}

/*
 * Drives the reader under Robolectric from the app's start: each test launches MainActivity
 * through AppHost, downloads and reads FR002 with ReaderHost, then builds FCReadActivity from the
 * captured start-for-result record and checks the page shown, the menu, the orientation, the page
 * history, the page selector and the bookmarks. readFR002 bundles launch, download, opening and a
 * 2.5 s wait, so a test starts on page 1 with the opening menu gone. The fields main and started
 * keep the launching activity and that record, so a finished reader's result can be handed back
 * and the issue reopened. Per-test server answers are set through AppHost.server() before the
 * launch, and the server is stopped after each test.
 */
package com.melvarex.controllers;

import static com.melvarex.controllers.ReaderHost.click;
import static com.melvarex.controllers.ReaderHost.menuShown;
import static com.melvarex.controllers.ReaderHost.shownPage;
import static com.melvarex.controllers.ReaderHost.swipe;
import static com.melvarex.controllers.ReaderHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader's jobs, from the app's start: a free issue downloaded from its details screen and
 * opened with Read (ReadIssueCommand starts FCReadActivity for its result).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ReaderJobsTest {

	/**
	 * Set by each launch; readButton and ReaderHost.returnResult use it, so neither works before a
	 * launch.
	 */
	private MainActivity main;
	/**
	 * The start-for-result record of the reader. It is both the intent the reader is built from
	 * and the request its result is handed back to.
	 */
	private IntentForResult started;

	/**
	 * Runs after each test, including failed ones, so the server started for one launch does not
	 * answer the next test.
	 */
	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	/** Launches the app, downloads FR002 (3 pages) and opens it; the menu shown at the start has gone. */
	private ActivityController<FCReadActivity> readFR002() {
		main = AppHost.launch().get();
		started = ReaderHost.downloadAndRead(main, "Gratuit", "01/07/2023", "FR002");
		ActivityController<FCReadActivity> reader = ReaderHost.open(started);
		// 2500 ms lets the menu shown at the opening hide on its own. The first test checks that
		// it is shown right after opening and gone after this same wait.
		AppHost.idle(2500);
		return reader;
	}

	/**
	 * The top button of the issue layout on the main screen is the Read button once the issue is
	 * downloaded. ReaderHost.read clicks it and yields the next start record.
	 */
	private View readButton() {
		return main.findViewById(R.id.issue_layout).findViewById(R.id.top_button);
	}

	private static void openMenu(FCReadActivity reader) {
		// The 1 s wait lets the menu finish showing before the caller checks it or clicks its
		// entries.
		click(reader.findViewById(R.id.reader_open_menu_button));
		AppHost.idle(1000);
	}

	@Test
	public void openingADownloadedIssueShowsItsPagesTheMenuForAMomentThenReopensAtTheLastPageRead() throws Exception {
		main = AppHost.launch().get();
		started = ReaderHost.downloadAndRead(main, "Gratuit", "01/07/2023", "FR002");
		assertEquals(103, started.requestCode);
		assertEquals(FCReadActivity.class.getName(), started.intent.getComponent().getClassName());
		// The download lands under external storage, in the folder named by the intent's
		// DOCROOTDIR extra, as the issue id plus ".mz".
		assertTrue(new File(Environment.getExternalStorageDirectory(), started.intent.getStringExtra("DOCROOTDIR") + "/FR002.mz").isFile());
		ActivityController<FCReadActivity> reader = ReaderHost.open(started);
		assertEquals("page_1.png", shownPage(reader.get()));
		assertTrue(menuShown(reader.get()));
		// With the default issue fields, the reader requests no orientation, unlike slide modes 1
		// and 2 in later tests.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reader.get().getRequestedOrientation());
		AppHost.idle(2500);
		assertFalse(menuShown(reader.get()));

		// In a left-to-right issue, swipe(-1) moves forward, from page_1 to page_2.
		swipe(reader.get(), -1);
		assertEquals("page_2.png", shownPage(reader.get()));
		// Handing the result back lets the main screen keep page_2 as the last page read, so
		// reopening through Read starts there instead of page_1.
		ReaderHost.returnResult(main, started, reader);

		reader = ReaderHost.open(ReaderHost.read(main, readButton()));
		assertEquals("page_2.png", shownPage(reader.get()));
	}

	@Test
	public void theIssuesKeepTheirServerAddressesWhenTheAppParametersAnswerLast() throws Exception {
		// Delaying fetchAppInfos by 2 s makes the app parameters arrive after the issue list. The
		// cover images must still be requested at their server paths, which the collected request
		// paths prove.
		AppHost.server().delay("fetchAppInfos", 2000);
		AppHost.launch();
		List<String> paths = new ArrayList<String>();
		for (StubServer.Request request : AppHost.server().requests()) {
			paths.add(request.path);
		}
		// The path list is the failure message, so a failing run shows what was requested instead.
		assertTrue(paths.toString(), paths.containsAll(Arrays.asList("/ED003.png", "/ED002.png")));
	}

	@Test
	public void aBrokenDocumentShowsTheLoadingErrorWhoseButtonClosesTheReader() throws Exception {
		main = AppHost.launch().get();
		started = ReaderHost.downloadAndRead(main, "Gratuit", "01/07/2023", "FR002");
		File document = new File(Environment.getExternalStorageDirectory(), started.intent.getStringExtra("DOCROOTDIR") + "/FR002.mz");
		// Overwriting the downloaded file with plain text makes the reader's loading fail, which
		// brings up the error dialog.
		Files.write(document.toPath(), "not a document".getBytes(StandardCharsets.UTF_8));
		ActivityController<FCReadActivity> reader = ReaderHost.open(started);

		// getLatestDialog is the last dialog Robolectric recorded, here the loading error shown
		// during opening.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Impossible d'ouvrir ce numéro.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The neutral button closes the reader. After 300 ms it is finishing and its result
		// carries close action DEFAULT.
		click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
		AppHost.idle(300);
		assertTrue(reader.get().isFinishing());
		assertEquals("DEFAULT", shadowOf(reader.get()).getResultIntent().getStringExtra("READER_CLOSE_ACTION"));
	}

	@Test
	public void anIssueWithoutASlideModeOpensWithTheRotationFree() throws Exception {
		main = AppHost.launch().get();
		started = ReaderHost.downloadAndRead(main, "Gratuit", "01/07/2023", "FR002");
		// Removing SLIDEMODE from the intent before building the reader leaves no orientation to
		// request, while page_1 still shows.
		started.intent.removeExtra("SLIDEMODE");
		FCReadActivity reader = ReaderHost.open(started).get();
		assertEquals("page_1.png", shownPage(reader));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, reader.getRequestedOrientation());
	}

	@Test
	public void swipesAndEdgeTapsTurnThePagesBackwardsInARightToLeftIssueAndSlideModeOneLocksLandscape() throws Exception {
		// Both fields are set before readFR002 launches, so the download and the reader's intent
		// carry them.
		AppHost.server().setIssueField("FR002", "ReadingDirection", "RightToLeft");
		AppHost.server().setIssueField("FR002", "onePageMode", "1");
		FCReadActivity reader = readFR002().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());

		// In a right-to-left issue swipe(1) moves forward: page_1 to page_2. Two more swipes stop
		// at page_3, the last page, and swipe(-1) goes back to page_2.
		swipe(reader, 1);
		assertEquals("page_2.png", shownPage(reader));
		swipe(reader, 1);
		swipe(reader, 1);
		assertEquals("page_3.png", shownPage(reader));
		swipe(reader, -1);
		assertEquals("page_2.png", shownPage(reader));
		// a tap on the left edge shows the next page, on the right edge the previous one
		tap(reader, 10, 300, 500);
		assertEquals("page_3.png", shownPage(reader));
		// The decor view's width minus 10 puts the tap on the right edge, whatever the landscape
		// width is.
		tap(reader, reader.getWindow().getDecorView().getWidth() - 10, 300, 500);
		assertEquals("page_2.png", shownPage(reader));
		assertFalse(menuShown(reader));

		// the page selector runs from right to left too
		openMenu(reader);
		click(reader.findViewById(R.id.reader_menu_pages));
		AppHost.idle(1000);
		// The page labels are listed from 3 down to 1, the opposite of the left-to-right order
		// checked in the selector test.
		assertEquals(Arrays.asList("3", "2", "1"), AppHost.shownTexts(reader));
	}

	@Test
	public void leftToRightSwipesAndEdgeTapsStopAtBothEndsAndSlideModeTwoLocksPortrait() throws Exception {
		// Slide mode 2 requests portrait, where slide mode 1 requested landscape.
		AppHost.server().setIssueField("FR002", "onePageMode", "2");
		FCReadActivity reader = readFR002().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());

		// At page_1 there is nothing before it, so swipe(1) leaves page_1. Three swipe(-1) calls
		// stop at page_3.
		swipe(reader, 1);
		assertEquals("page_1.png", shownPage(reader));
		swipe(reader, -1);
		swipe(reader, -1);
		swipe(reader, -1);
		assertEquals("page_3.png", shownPage(reader));
		swipe(reader, 1);
		assertEquals("page_2.png", shownPage(reader));
		// Edges are the mirror of the right-to-left test: the right edge gives the next page and
		// the left edge the previous one.
		tap(reader, reader.getWindow().getDecorView().getWidth() - 10, 300, 500);
		assertEquals("page_3.png", shownPage(reader));
		tap(reader, 10, 300, 500);
		assertEquals("page_2.png", shownPage(reader));
	}

	@Test
	public void theReaderMenuOpensAndClosesByButtonTapAndVeilAndQuitReturnsToTheApp() throws Exception {
		ActivityController<FCReadActivity> controller = readFR002();
		FCReadActivity reader = controller.get();
		openMenu(reader);
		assertTrue(menuShown(reader));
		// The gray veil behind the menu closes it when clicked.
		click(reader.findViewById(R.id.reader_menu_gray_view));
		AppHost.idle(500);
		assertFalse(menuShown(reader));
		// At (180, 400), the middle of the 360x640 screen, a tap toggles the menu without turning
		// the page, as the final page_1 check shows.
		tap(reader, 180, 400, 1000);
		assertTrue(menuShown(reader));
		tap(reader, 180, 400, 1000);
		assertFalse(menuShown(reader));
		assertEquals("page_1.png", shownPage(reader));

		openMenu(reader);
		click(reader.findViewById(R.id.reader_menu_quit));
		assertTrue(reader.isFinishing());
		Intent result = shadowOf(reader).getResultIntent();
		// Quit returns close action DEFAULT, the issue id as CONTENT_ID and play mode STANDARD,
		// compared as one list so a mismatch shows all three.
		assertEquals(Arrays.asList("DEFAULT", "FR002", "STANDARD"), Arrays.asList(result.getStringExtra("READER_CLOSE_ACTION"),
				result.getStringExtra("CONTENT_ID"), result.getStringExtra("PLAY_MODE")));
		// The events in FlurryAgent.SENT must include exitReader. The list is the failure message.
		assertTrue(com.flurry.android.FlurryAgent.SENT.toString(), com.flurry.android.FlurryAgent.SENT.toString().contains("exitReader"));
		ReaderHost.returnResult(main, started, controller);
		// Once the result is delivered, the main screen shows Lire again.
		assertTrue(AppHost.shownTexts(main).contains("Lire"));
	}

	@Test
	public void aDoubleTapZoomsWithoutOpeningTheMenuAndSwipesOnTheOpenMenuDoNotTurnThePage() throws Exception {
		FCReadActivity reader = readFR002().get();
		// The fitted ratio is kept to compare against after each double tap.
		float fitted = reader.controller.magView.m_wRatioForPicto;
		// The first pair of taps at one point doubles m_wRatioForPicto (within 0.01) and does not
		// open the menu. The second pair brings it back to the fitted value.
		tap(reader, 180, 300, 100);
		tap(reader, 180, 300, 1000);
		assertFalse(menuShown(reader));
		assertEquals(2 * fitted, reader.controller.magView.m_wRatioForPicto, 0.01);
		tap(reader, 180, 300, 100);
		tap(reader, 180, 300, 1000);
		assertEquals(fitted, reader.controller.magView.m_wRatioForPicto, 0.01);

		openMenu(reader);
		// The bookmarks panel is opened so that the swipe lands on an open menu, which must
		// neither turn the page nor close the menu.
		click(reader.findViewById(R.id.favoris_button));
		AppHost.idle(1000);
		swipe(reader, -1);
		assertEquals("page_1.png", shownPage(reader));
		assertTrue(menuShown(reader));
	}

	@Test
	public void thePageSelectorShowsThePagesThumbnailsAndATapGoesToThatPage() throws Exception {
		FCReadActivity reader = readFR002().get();
		openMenu(reader);
		click(reader.findViewById(R.id.reader_menu_pages));
		AppHost.idle(1000);
		View panel = reader.findViewById(R.id.reader_menu_pages_panel);
		assertEquals(Arrays.asList("1", "2", "3"), AppHost.shownTexts(reader));
		List<ImageView> thumbs = new ArrayList<ImageView>();
		// collect gathers only shown ImageViews under the panel. There must be one per page, each
		// a bitmap 60 px wide.
		collect(panel, ImageView.class, thumbs);
		assertEquals(3, thumbs.size());
		for (ImageView thumb : thumbs) {
			assertEquals(60, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		}

		// The label "3" sits inside its row, so its parent is clicked. This goes to page_3 and
		// closes the menu.
		click((View) ReaderHost.find(panel, TextView.class, "3").getParent());
		AppHost.idle(1000);
		assertEquals("page_3.png", shownPage(reader));
		assertFalse(menuShown(reader));
	}

	@Test
	public void theBackButtonReturnsToThePagesReadBefore() throws Exception {
		FCReadActivity reader = readFR002().get();
		// Two forward swipes read pages 1, 2 and 3 in turn. That history is what the prev-page
		// button walks back through.
		swipe(reader, -1);
		swipe(reader, -1);
		assertEquals("page_3.png", shownPage(reader));
		openMenu(reader);
		// Each click steps one page back in the history, 3 to 2 and then 2 to 1, and closes the
		// menu.
		click(reader.findViewById(R.id.reader_menu_prev_page));
		AppHost.idle(1000);
		assertEquals("page_2.png", shownPage(reader));
		assertFalse(menuShown(reader));
		openMenu(reader);
		assertTrue(reader.findViewById(R.id.reader_menu_prev_page).isShown());
		click(reader.findViewById(R.id.reader_menu_prev_page));
		AppHost.idle(1000);
		assertEquals("page_1.png", shownPage(reader));
		openMenu(reader);
		// Back at the first page with nothing before it in the history, the prev-page button is
		// hidden.
		assertFalse(reader.findViewById(R.id.reader_menu_prev_page).isShown());
	}

	@Test
	public void theBackButtonIsOffWhileTheFirstPageIsTheOnlyPageRead() throws Exception {
		main = AppHost.launch().get();
		started = ReaderHost.downloadAndRead(main, "Gratuit", "01/07/2023", "FR002");
		// setup() without any idle keeps the opening menu visible. With only the first page read,
		// the prev-page button is already hidden.
		FCReadActivity reader = Robolectric.buildActivity(FCReadActivity.class, started.intent).setup().get();
		assertTrue(menuShown(reader));
		assertFalse(reader.findViewById(R.id.reader_menu_prev_page).isShown());
	}

	@Test
	public void bookmarksAreAddedListedOpenedDeletedAndKeptEncryptedForTheNextReading() throws Exception {
		ActivityController<FCReadActivity> controller = readFR002();
		FCReadActivity reader = controller.get();
		// On page 2 a bookmark named Sommaire is added; on page 3 one is added without a name.
		swipe(reader, -1);
		openMenu(reader);
		click(reader.findViewById(R.id.favoris_button));
		AppHost.idle(1000);
		((EditText) reader.findViewById(R.id.favoris_edit_text)).setText("Sommaire");
		click(reader.findViewById(R.id.add_favoris_button));
		click(reader.findViewById(R.id.reader_menu_gray_view));
		AppHost.idle(1000);
		swipe(reader, -1);
		openMenu(reader);
		click(reader.findViewById(R.id.favoris_button));
		AppHost.idle(1000);
		// Without a name, the bookmark gets the default label Nouveau favori, as the list check
		// shows.
		click(reader.findViewById(R.id.add_favoris_button));
		AppHost.idle(500);
		ListView list = (ListView) reader.findViewById(R.id.favoris_list_view);
		// The first text follows the page shown (Page 3 here, Page 2 later). Then each row gives
		// its name and its page, in the order added, so row 0 is Sommaire on page 2.
		assertEquals(Arrays.asList("Page 3", "Sommaire", "Page 2", "Nouveau favori", "Page 3"), AppHost.shownTexts(reader));
		ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.favori_page_image_view);
		assertEquals(60, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		// Clicking row 0 opens Sommaire's page_2 and closes the menu.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle(1000);
		assertEquals("page_2.png", shownPage(reader));
		assertFalse(menuShown(reader));
		openMenu(reader);
		click(reader.findViewById(R.id.favoris_button));
		AppHost.idle(1000);
		// Row 1 is Nouveau favori. Deleting it leaves only Sommaire, and the first text now reads
		// Page 2.
		click(list.getChildAt(1).findViewById(R.id.delete_favoris_image_view));
		AppHost.idle(500);
		assertEquals(Arrays.asList("Page 2", "Sommaire", "Page 2"), AppHost.shownTexts(reader));
		click(reader.findViewById(R.id.reader_menu_quit));
		ReaderHost.returnResult(main, started, controller);
		// Bookmarks are written to this file after the reader's result is returned. idleUntil
		// waits up to 5 s for it to be non-empty. The name must not appear in its bytes read as
		// UTF-8.
		final File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.melvarex.marslhebdo/.json/bookmarks");
		AppHost.idleUntil(() -> file.length() > 0, 5000);
		String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertFalse(stored, stored.contains("Sommaire"));

		// the app started anew finds them again, the issue read from the library
		main = AppHost.launch().get();
		// After a new launch, the issue is opened from the library cover dated 01/07/2023, and the
		// bookmarks come back from the stored file.
		reader = ReaderHost.open(ReaderHost.read(main, ReaderHost.cover(main, "Bibliothèque", "01/07/2023"))).get();
		AppHost.idle(2500);
		openMenu(reader);
		click(reader.findViewById(R.id.favoris_button));
		AppHost.idle(1000);
		assertEquals(Arrays.asList("Page 2", "Sommaire", "Page 2"), AppHost.shownTexts(reader));
	}

	/**
	 * Walks the view tree depth-first: it adds the view when it is of the given type and shown,
	 * then recurses into each child of a ViewGroup. Matches are appended in tree order.
	 */
	private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view) && view.isShown()) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}
}

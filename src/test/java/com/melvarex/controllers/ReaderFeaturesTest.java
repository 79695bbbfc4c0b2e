/*
 * Each test launches the app, downloads and opens the free issue FR001 with
 * ReaderFeaturesHost.openFreeIssue, then drives the reader with clicks, taps and swipes and checks
 * views, activity results, preferences, drawn pixels and what the statistics trackers recorded.
 * Robolectric only records the activities the reader starts, so the tests build those activities
 * from the recorded intents and hand results back themselves. The trackers' static SENT lists are
 * read, and some are cleared, across the whole run. The private helpers turn page-image
 * coordinates into window pixels, compare colours within a tolerance and tell whether frames
 * change over time.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melvarex.AppHost;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.widget.reflow.ReflowScreenActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The reader's article text mode, interactive components and reading statistics, on the free
 * issue FR001 downloaded and opened through the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFeaturesTest {

	/**
	 * Runs after every test, whether it passed or failed, so the server AppHost holds is stopped
	 * each time.
	 */
	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void articleModeListsReadsZoomsShowsImagesAndTakesTheMagazineToTheArticlesPage() throws Exception {
		MainActivity main = AppHost.launch().get();
		FCReadActivity reader = ReaderFeaturesHost.openFreeIssue(main).get();
		ReaderFeaturesHost.tap(reader, "OK"); // the article mode's tutorial
		reader.findViewById(R.id.reflow_button).performClick();
		// Robolectric does not start the reflow screen itself; it only records the intent, from
		// which the test builds the activity below.
		ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(ReflowScreenActivity.class.getName(), started.intent.getComponent().getClassName());
		ReflowScreenActivity reflow = Robolectric.buildActivity(ReflowScreenActivity.class, started.intent).setup().get();
		// The text "A+" appearing is the sign the screen is ready; waitFor gives up after 90 s
		// with the texts shown.
		ReaderFeaturesHost.waitFor(reflow, "A+");
		WebView article = reflow.findViewById(R.id.reflow_web_view);
		String html = shadowOf(article).getLastLoadedUrl();
		assertTrue(html, html.endsWith("/FR001_reflow/html/a1.html"));
		File file = new File(html.substring("file://".length()));
		assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<img src=\"../img/printemps.png\">"));
		// The image path in the HTML is relative: from .../FR001_reflow/html/a1.html, two parents
		// up gives .../FR001_reflow, then img/printemps.png.
		assertTrue(new File(file.getParentFile().getParentFile(), "img/printemps.png").isFile());

		reflow.findViewById(R.id.reflow_list_button).performClick();
		AppHost.idle(300);
		List<String> list = ReaderFeaturesHost.texts(reflow.findViewById(R.id.reflow_list_view));
		// texts() flattens the list in layout order, so each article gives three lines: its
		// section, its title and its page range.
		assertEquals(List.of("Le retour du printemps", "Reportage", "Pages 1 à 2", "Entretien", "Trois questions à une éditrice", "Pages 3 à 3"), list);
		ReaderFeaturesHost.tap(reflow, "Entretien");
		assertTrue(shadowOf(article).getLastLoadedUrl().endsWith("/html/a2.html"));
		assertFalse(reflow.findViewById(R.id.reflow_list_view).isShown());

		reflow.findViewById(R.id.reflow_zoom_in_button).performClick();
		// One zoom in goes from 100 to 110; two zoom outs then give 100, not 90, so 100 is the
		// lowest zoom.
		assertEquals(110, article.getSettings().getTextZoom());
		reflow.findViewById(R.id.reflow_zoom_out_button).performClick();
		reflow.findViewById(R.id.reflow_zoom_out_button).performClick();
		assertEquals(100, article.getSettings().getTextZoom());

		reflow.findViewById(R.id.reflow_gallery_button).performClick();
		AppHost.idle(300);
		View gallery = reflow.findViewById(R.id.reflow_gallery_popup);
		assertTrue(ReaderFeaturesHost.texts(gallery).contains("L'éditrice"));
		assertNotNull(((BitmapDrawable) ((ImageView) reflow.findViewById(R.id.reflow_gallery_image)).getDrawable()).getBitmap());
		AppHost.screenshot(reflow, "reader-article-gallery");

		reflow.findViewById(R.id.reflow_close_button).performClick(); // closes the gallery first
		assertFalse(gallery.isShown());
		assertFalse(reflow.isFinishing());
		reflow.findViewById(R.id.reflow_close_button).performClick();
		assertTrue(reflow.isFinishing());
		Intent result = shadowOf(reflow).getResultIntent();
		// Page indexes are zero based: index 2 is the third page, whose image is page_3.png below.
		assertEquals(2, result.getIntExtra("LAST_SELECTED_PAGE", -1));
		// The same page is also stored in the preferences under the issue's id.
		assertEquals(2, reflow.getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE).getInt("FR001", -1));

		// Hands the result back as the system would, since Robolectric does not deliver it.
		shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, result);
		AppHost.idle(500);
		assertEquals(2, reader.controller.getCurrentPage());
		assertEquals("page_3.png", reader.controller.magView.page.image);
	}

	@Test
	public void articleModeWithoutItsArticlesClosesOnTheMagazinesPage() throws Exception {
		MainActivity main = AppHost.launch().get();
		FCReadActivity reader = ReaderFeaturesHost.openFreeIssue(main).get();
		ReaderFeaturesHost.tap(reader, "OK");
		// One swipe moves the reader to page index 1, which both closings below must report.
		ReaderFeaturesHost.swipeLeft(reader);
		reader.findViewById(R.id.reflow_button).performClick();
		Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;

		// closed while the articles read are not shown yet
		List<Runnable> reading = new ArrayList<Runnable>();
		// Queues every AsyncTask instead of running it, so the test chooses when each reflow
		// screen reads its articles.
		ShadowPausedAsyncTask.overrideExecutor(reading::add);
		ReflowScreenActivity reflow = Robolectric.buildActivity(ReflowScreenActivity.class, started).setup().get();
		// Runs the first screen's reading with no idling after it, so the screen is closed before
		// its articles appear.
		reading.get(0).run();
		reflow.onBackPressed();
		assertTrue(reflow.isFinishing());
		assertEquals(1, shadowOf(reflow).getResultIntent().getIntExtra("LAST_SELECTED_PAGE", -1));

		// the articles' file cannot be read
		assertTrue(new File(Environment.getExternalStorageDirectory().getPath() + reader.documentRootDir + "/FR001_reflow/reflow.json").delete());
		reflow = Robolectric.buildActivity(ReflowScreenActivity.class, started).setup().get();
		// Index 1 is the task queued by the second screen.
		reading.get(1).run();
		AppHost.idle(1000);
		reflow.findViewById(R.id.reflow_gallery_button).performClick();
		reflow.findViewById(R.id.reflow_close_button).performClick();
		// With no articles read, the result still carries the page the magazine was on.
		assertEquals(1, shadowOf(reflow).getResultIntent().getIntExtra("LAST_SELECTED_PAGE", -1));
	}

	@Test
	public void aZoneWhoseMaskCannotBeMadeIsDrawnWithoutIt() throws Exception {
		MainActivity main = AppHost.launch().get();
		FCReadActivity reader = ReaderFeaturesHost.openFreeIssue(main).get();
		// page 3 is not on screen: its zone's mask is cut from its image in the document
		MozzoPage page = reader.controller.mzFile.getPage(2);
		// An image name that is not in the document, so the zone's mask cannot be cut from it.
		page.image = "missing.png";
		MozzoMaskView zone = new MozzoMaskView(reader, page, page.components.get(0), reader.controller.magView, null, null);
		// Drawn on a daemon thread so that a hang shows as a thread still alive after 5 s instead
		// of blocking the test or the JVM.
		Thread drawing = new Thread(() -> zone.onDraw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888))));
		drawing.setDaemon(true);
		drawing.start();
		drawing.join(5000);
		assertFalse(drawing.isAlive());
	}

	/** The colour at a point of a page (page pixels) in a frame of the reader. */
	private static int pixel(Bitmap frame, MozzoMagView page, int x, int y) {
		int[] at = new int[2];
		page.getLocationInWindow(at);
		// Scales page pixels by the view's ratios, adds the page's offset inside the view and the
		// view's place in the window, then rounds; the frame covers the whole window.
		return frame.getPixel(at[0] + Math.round(page.pageLeft + x * page.m_wRatioForPicto), at[1] + Math.round(page.pageTop + y * page.m_hRatioForPicto));
	}

	private static Set<String> opened(MozzoMagView page) {
		// A set, so the order in which components were activated does not matter.
		Set<String> ids = new HashSet<String>();
		for (MozzoIACView v : page.activatedComponent) {
			ids.add(v.getComponent().id);
		}
		return ids;
	}

	/** Whether the colours at these points of the page change from frame to frame (an effect runs). */
	private static boolean moving(FCReadActivity reader, int[][] points) {
		Set<String> seen = new HashSet<String>();
		// Four frames 130 ms apart, each reduced to one string of its sampled colours; more than
		// one distinct string means something moved.
		for (int i = 0; i < 4; i++) {
			Bitmap frame = ReaderFeaturesHost.frame(reader);
			StringBuilder colours = new StringBuilder();
			for (int[] p : points) {
				colours.append(Integer.toHexString(pixel(frame, reader.controller.magView, p[0], p[1]))).append(' ');
			}
			// The width of the view's first child is added, so a change of its size counts even
			// when the sampled colours stay the same.
			colours.append(reader.controller.magView.getChildAt(0).getWidth());
			seen.add(colours.toString());
			AppHost.idle(130);
		}
		return seen.size() > 1;
	}

	private static void assertColour(int expected, int actual) {
		// Each of red, green and blue may differ by at most 3; alpha is not compared.
		assertTrue(Integer.toHexString(expected) + " " + Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 4
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 4 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 4);
	}

	private static int imageColour(FCReadActivity reader, String name) throws Exception {
		byte[] data = reader.controller.mzFile.read(name);
		// The pixel at (2, 2) of the decoded image stands for the colour the image shows.
		return BitmapFactory.decodeByteArray(data, 0, data.length).getPixel(2, 2);
	}

	@Test
	public void componentsAreDrawnWithTheirColourAndEffectAndOpenFromThePage() throws Exception {
		MainActivity main = AppHost.launch().get();
		ActivityController<FCReadActivity> controller = ReaderFeaturesHost.openFreeIssue(main);
		FCReadActivity reader = controller.get();
		ReaderFeaturesHost.tap(reader, "OK");
		MozzoMagView page = reader.controller.magView;
		// page 1: zone c1 (Bump, #80FF0000), button c2 (shows imageOn while c3 is open), c3 (autostart, Alpha)
		assertEquals(Set.of("c3"), opened(page));
		Bitmap frame = ReaderFeaturesHost.frame(reader);
		AppHost.screenshot(reader, "reader-components");
		// (250, 120) lies outside every component, (100, 100) inside zone c1.
		int plain = pixel(frame, page, 250, 120), zone = pixel(frame, page, 100, 100);
		// The zone's colour is red at alpha 0x80, about half over the page: on white, red stays
		// 127 + 128 = 255 and green drops to 127.
		assertEquals(Color.red(plain) / 2 + 128, Color.red(zone), 4);
		assertEquals(Color.green(plain) / 2, Color.green(zone), 4);
		// Button c2 shows its "on" image because c3 is open.
		assertColour(imageColour(reader, "btn_on.png"), pixel(frame, page, 193, 323));
		assertTrue("Bump and Alpha", moving(reader, new int[][] { { 100, 100 }, { 90, 240 } }));

		ReaderFeaturesHost.tapPage(reader, 100, 100);
		assertEquals(Set.of("c1", "c3"), opened(page));
		// Opening c1 logs an event naming the issue's date and the component's media.
		assertTrue(com.flurry.android.FlurryAgent.SENT.toString(), com.flurry.android.FlurryAgent.SENT.toString()
				.contains("interactivityDisplayed {contentDate=2024-02-10, interactivityName=video_intro.mp4"));
		ReaderFeaturesHost.tapPage(reader, 35, 275); // closes c3: the button goes off
		assertEquals(Set.of("c1"), opened(page));
		assertColour(imageColour(reader, "btn_off.png"), pixel(ReaderFeaturesHost.frame(reader), page, 193, 323));

		// the autostart component stops while the reader is off screen and starts again on its return
		ReaderFeaturesHost.swipeLeft(reader);
		// A drag to the right brings back page 1, whose autostart component c3 opens again.
		ReaderFeaturesHost.touch(reader, 50, 300, 300, 300, 4);
		assertEquals(Set.of("c3"), opened(page));
		// Pausing and stopping the reader closes every open component.
		controller.pause().stop();
		assertEquals(Set.of(), opened(page));
		assertEquals(2, page.getChildCount()); // c1 and c2 stay, c3 has left the page
		controller.restart().start().resume();
		AppHost.idle(300);
		assertEquals(Set.of("c3"), opened(page));

		// page 2: a web component, full screen with its loader and close button
		ReaderFeaturesHost.swipeLeft(reader);
		ReaderFeaturesHost.tapPage(reader, 100, 100);
		// The web component is the only one open, so it is first.
		MozzoWebView web = (MozzoWebView) page.activatedComponent.get(0);
		WebView webView = web.findViewById(R.id.fullscreen_web_view);
		assertEquals("https://web.kiosk.example/menu/interactive", shadowOf(webView).getLastLoadedUrl());
		assertEquals(page.getWidth(), web.getWidth());
		assertTrue(web.findViewById(R.id.progressBar1).isShown());
		// Robolectric never finishes loading a page, so the test calls the client's callback
		// itself.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://web.kiosk.example/menu/interactive");
		assertFalse(web.findViewById(R.id.progressBar1).isShown());
		ReaderFeaturesHost.swipeLeft(reader); // the page stays while the web page is open
		// Still page index 1: the swipe did not turn the page.
		assertEquals(1, reader.controller.getCurrentPage());
		web.findViewById(R.id.close_fullscreen_web_view).performClick();
		AppHost.idle(300);
		assertFalse(web.isAttachedToWindow());
		assertEquals(Set.of(), opened(page));

		// page 3: zone c5 with the Rotate effect
		ReaderFeaturesHost.swipeLeft(reader);
		// Page index 2 is the third page, holding zone c5.
		assertEquals(2, reader.controller.getCurrentPage());
		assertTrue("Rotate", moving(reader, new int[][] { { 65, 105 }, { 235, 215 }, { 150, 160 } }));
	}

	private static List<String> readPages() {
		List<String> events = new ArrayList<String>();
		// Keeps only Google Analytics hits whose action is "Read Page", as "category label value
		// screenName", e.g. "Navigation Page:1 2 Reader:Numéro découverte".
		for (Map<String, String> hit : com.google.android.gms.analytics.Tracker.SENT) {
			if ("Read Page".equals(hit.get("action"))) {
				events.add(hit.get("category") + " " + hit.get("label") + " " + hit.get("value") + " " + hit.get("screenName"));
			}
		}
		return events;
	}

	@Test
	public void readPagesAndTheirDurationsAndTheMenusTagsReachTheStatistics() throws Exception {
		MainActivity main = AppHost.launch().get();
		ActivityController<FCReadActivity> controller = ReaderFeaturesHost.openFreeIssue(main);
		FCReadActivity reader = controller.get();
		ReaderFeaturesHost.tap(reader, "OK");
		// Cleared once the issue is open, so only the events of the reading below are compared.
		com.flurry.android.FlurryAgent.SENT.clear();
		com.atinternet.tracker.Tracker.SENT.clear();
		Thread.sleep(2100); // the durations are the reader's own (wall clock) seconds

		ReaderFeaturesHost.swipeLeft(reader);
		List<String> read = readPages();
		assertEquals(1, read.size());
		// The value is the seconds spent on the page: at least 2 after the 2.1 s sleep, hence one
		// digit from 2 to 9 or two digits.
		assertTrue(read.toString(), read.get(0).matches("Navigation Page:1 ([2-9]|\\d\\d) Reader:Numéro découverte"));
		ReaderFeaturesHost.tapPage(reader, 150, 300); // opens the menu
		AppHost.idle(1000);
		// At least a second on page 2, so its value below is 1 or more.
		Thread.sleep(1100);
		// Pausing the reader sends the read of page 2.
		controller.pause();
		read = readPages();
		assertEquals(2, read.size());
		assertTrue(read.toString(), read.get(1).matches("Navigation Page:2 ([1-9]|\\d\\d) Reader:Numéro découverte"));
		controller.resume();
		reader.findViewById(R.id.reader_menu_quit).performClick();

		assertEquals(List.of("readPages {contentDate=2024-02-10, pageNumber=2, contentName=Numéro découverte}", "openMenuEdition",
				"exitReader {contentName=Numéro découverte}"), com.flurry.android.FlurryAgent.SENT);
		List<String> hits = new ArrayList<String>();
		for (String hit : com.atinternet.tracker.Tracker.SENT) {
			// Keeps each AT Internet hit up to " level2", leaving its type, name and chapters.
			hits.add(hit.substring(0, hit.indexOf(" level2")));
		}
		assertEquals(List.of("view 2 chapters=[Numéro découverte, lecture]", "touch menu::ouverture_menu chapters=[]",
				"view fermeture_lecture chapters=[Numéro découverte, lecture]"), hits);
	}
}

/*
 * Robolectric tests of what tapping a library cover does when the stub server reports a changed,
 * withdrawn or unreachable issue part. Each test downloads free issues through ShelfDriver,
 * changes the server's copy with updatePart, deletePart or stop, then taps the cover. It checks
 * the popups, the files left in the issues folder, the requests made and the activity started.
 * Waits go through AppHost.idleUntil with a condition and a time limit, so a test fails by timeout
 * when the app never reaches the expected state.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvarex.AppHost;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.utils.IssueAccessFacade;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentUpdateTest {

	/**
	 * Stops the stub server after each test, including one that already stopped it.
	 */
	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void readingFromTheLibraryUpdatesAChangedDocumentFirstRemovesADeletedPartAndOpensAnUnchangedIssue() throws Exception {
		MainActivity activity = AppHost.launch().get();
		ShelfDriver.openMenu(activity, "Gratuit");
		ShelfDriver.download(activity, "10/02/2024", ShelfDriver.issueFile("FR001.mz"));
		// Kept so the test can later check that the update wrote different bytes.
		byte[] oldDocument = Files.readAllBytes(ShelfDriver.issueFile("FR001.mz").toPath());

		// a new start: the issue's category is not shown before it is read from the library
		activity = ShelfDriver.restart();
		ShelfDriver.openMenu(activity, "Bibliothèque");
		// Cleared right after the change so the request assertion below sees only traffic caused
		// by the tap.
		AppHost.server().updatePart("FR001", "DOCUMENT");
		AppHost.server().clearRequests();
		ShelfDriver.tapCover(activity, "10/02/2024");
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ce numéro a changé. Le mettre à jour ?", shadowOf(popup).getMessage().toString());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The update counts as done when the document reads back, differs from the old bytes and
		// no issue is pending; read gives null while the file is missing, which keeps the wait
		// going.
		AppHost.idleUntil(() -> read(ShelfDriver.issueFile("FR001.mz")) != null && !Arrays.equals(oldDocument, read(ShelfDriver.issueFile("FR001.mz")))
				&& IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty(), 20000);
		AppHost.idle(500);
		assertTrue(AppHost.server().requests().toString(), AppHost.server().requests().toString().contains("GET files.kiosk.example/FR001.mz"));
		// The tap that led to the update started no reader.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// up to date: the reader opens
		ShelfDriver.tapCover(activity, "10/02/2024");
		assertEquals(FCReadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the reflow is withdrawn: its folder goes, the rest stays and the reader opens
		AppHost.server().deletePart("FR001", "REFLOW");
		ShelfDriver.tapCover(activity, "10/02/2024");
		// Waits for the reflow folder to go, then checks that the document file and the issue
		// folder stay.
		AppHost.idleUntil(() -> !ShelfDriver.issueFile("FR001_reflow").exists(), 5000);
		assertTrue(ShelfDriver.issueFile("FR001.mz").isFile() && ShelfDriver.issueFile("FR001").isDirectory());
		assertEquals(FCReadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declinedUpdatesWithdrawnPartsAndAnUnreachableServer() throws Exception {
		MainActivity activity = AppHost.launch().get();
		ShelfDriver.openMenu(activity, "Gratuit");
		ShelfDriver.download(activity, "10/02/2024", ShelfDriver.issueFile("FR001.mz"));
		// Back to the list so the second cover can be tapped.
		ShelfDriver.back(activity);
		ShelfDriver.download(activity, "01/07/2023", ShelfDriver.issueFile("FR002.mz"));
		ShelfDriver.openMenu(activity, "Bibliothèque");

		// the document withdrawn: only the document file goes
		AppHost.server().deletePart("FR001", "DOCUMENT");
		ShelfDriver.tapCover(activity, "10/02/2024");
		assertFalse(ShelfDriver.issueFile("FR001.mz").exists());
		assertTrue(ShelfDriver.issueFile("FR001").isDirectory() && ShelfDriver.issueFile("FR001_reflow").isDirectory());
		// The reader still starts with the document gone.
		assertNotNull(shadowOf(activity).getNextStartedActivity());

		// every part withdrawn: the whole issue goes
		AppHost.server().deletePart("FR001", "ENRICHEMENT");
		AppHost.server().deletePart("FR001", "REFLOW");
		ShelfDriver.tapCover(activity, "10/02/2024");
		// Takes the started reader intent without checking it, so it cannot answer a later
		// getNextStartedActivity.
		shadowOf(activity).getNextStartedActivity();
		// Only FR002's two files remain; the listing is sorted because File.list gives no fixed
		// order.
		assertEquals(Arrays.asList("FR002.json", "FR002.mz"), sorted(ShelfDriver.issueFile("").list()));
		// the popup's button refreshes the library
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(300);
		assertEquals(Arrays.asList("01/07/2023"), ShelfDriver.coverDates(activity));

		// a new document declined: nothing is downloaded and the reader opens
		AppHost.server().updatePart("FR002", "DOCUMENT");
		AppHost.server().clearRequests();
		ShelfDriver.tapCover(activity, "01/07/2023");
		// The negative button declines the update.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle(500);
		assertEquals(FCReadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// No request went to the files host, so nothing was downloaded.
		assertFalse(AppHost.server().requests().toString().contains("files.kiosk.example"));

		// no answer from the server: the reader opens what is on the device
		AppHost.server().stop();
		ShelfDriver.tapCover(activity, "01/07/2023");
		AppHost.idle(1000);
		// With the server stopped, the tap still starts the reader, and its intent carries FR002
		// as CONTENT_ID.
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals("FR002", read.getStringExtra("CONTENT_ID"));
	}

	/**
	 * Sorts the array in place and returns a fixed-size list view of it.
	 */
	private static java.util.List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	/**
	 * Returns null on any read failure, such as a missing file, so a polling condition can treat
	 * it as not ready.
	 */
	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}
}

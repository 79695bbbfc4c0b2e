/*
 * Exercises the library screen. Issues tapped in the free category appear there with their
 * download state, sorted by their shown dates, open the reader once downloaded, and go through
 * deletion mode with its check, uncheck, cancel and confirm steps. ShelfDriver.withServerHeld
 * wraps the steps that must still see downloads queued or running, and the waits after it let
 * those downloads finish. Both tests clear checkDownloadAuthorizationUrl before launch.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.IssueViewCover;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobsTest {

	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void libraryShowsQueuedAndDownloadedIssuesSortedReadsOneAndDeletesThem() throws Exception {
		// downloads are queued at the tap, without the authorization call
		AppHost.server().setAppParameter("checkDownloadAuthorizationUrl", null);
		final MainActivity activity = AppHost.launch().get();
		ShelfDriver.openMenu(activity, "Bibliothèque");
		assertTrue(AppHost.shownTexts(activity).contains(activity.getString(R.string.contents_empty_library)));

		ShelfDriver.openMenu(activity, "Gratuit");
		ShelfDriver.withServerHeld(() -> {
			ShelfDriver.tapCover(activity, "10/02/2024");
			ShelfDriver.topButton(activity).performClick();
			ShelfDriver.back(activity);
			ShelfDriver.tapCover(activity, "01/07/2023");
			ShelfDriver.topButton(activity).performClick();
			ShelfDriver.openMenu(activity, "Bibliothèque");
			// queued and downloading issues, sorted by their dates as shown
			assertEquals(Arrays.asList("01/07/2023", "10/02/2024"), ShelfDriver.coverDates(activity));
			List<IssueViewCover> covers = ShelfDriver.covers(activity);
			// While the server is held, the newer issue, tapped first, is the one downloading and
			// the older one waits in the queue; the states follow tap order while the list follows
			// the dates.
			assertEquals("Gratuit|En attente…", ShelfDriver.coverState(covers.get(0)));
			assertEquals("Gratuit|Téléchargement en cours…", ShelfDriver.coverState(covers.get(1)));
		});
		AppHost.screenshot(activity, "lib_queued");
		// Waits up to 30 s until both issues' json files are on disk; both covers must then show
		// only the read label.
		AppHost.idleUntil(() -> ShelfDriver.issueFile("FR001.json").isFile() && ShelfDriver.issueFile("FR002.json").isFile(), 30000);
		AppHost.idle(500);
		assertEquals(Arrays.asList("Lire", "Lire"), Arrays.asList(ShelfDriver.coverState(ShelfDriver.covers(activity).get(0)), ShelfDriver.coverState(ShelfDriver.covers(activity).get(1))));

		ShelfDriver.tapCover(activity, "10/02/2024");
		AppHost.idle(3500);
		// A tap on a downloaded cover starts the reader activity with the issue's content id as
		// CONTENT_ID.
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(FCReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("FR001", read.getStringExtra("CONTENT_ID"));

		// The first delete tap only enters deletion mode, where tapped covers are checked instead
		// of opened. The second delete tap asks for confirmation, and the message's count is the
		// number of checked covers, here 2.
		activity.findViewById(R.id.delete_button).performClick();
		AppHost.idle(300);
		ShelfDriver.tapCover(activity, "10/02/2024");
		ShelfDriver.tapCover(activity, "01/07/2023");
		activity.findViewById(R.id.delete_button).performClick();
		AppHost.idle(300);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Supprimer 2 numéros ?", shadowOf(popup).getMessage().toString());
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(500);
		// After confirming, the issue folder must be empty, so deletion removes every file of both
		// issues and not just their covers.
		assertEquals(Arrays.asList(), Arrays.asList(ShelfDriver.issueFile("").list()));
		assertTrue(ShelfDriver.covers(activity).isEmpty());
		assertTrue(AppHost.shownTexts(activity).contains(activity.getString(R.string.contents_empty_library)));
	}

	@Test
	public void deletionModeChecksUnchecksCancelsAndStopsADownloadWhileANotYetDownloadedIssueOpensItsDetails() throws Exception {
		AppHost.server().setAppParameter("checkDownloadAuthorizationUrl", null);
		final MainActivity activity = AppHost.launch().get();
		ShelfDriver.openMenu(activity, "Gratuit");
		// FR001 is fully downloaded before the server is held, so it is the issue on disk that
		// must survive the cancelled deletion and the later one.
		ShelfDriver.download(activity, "10/02/2024", ShelfDriver.issueFile("FR001.mz"));
		ShelfDriver.back(activity);
		ShelfDriver.withServerHeld(() -> {
			ShelfDriver.tapCover(activity, "01/07/2023");
			ShelfDriver.topButton(activity).performClick();
			ShelfDriver.openMenu(activity, "Bibliothèque");

			// an issue still downloading opens its details, not the reader
			ShelfDriver.tapCover(activity, "01/07/2023");
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertTrue(ShelfDriver.topButton(activity).isShown());
			ShelfDriver.back(activity);

			activity.findViewById(R.id.delete_button).performClick();
			// In deletion mode the label reads cancel while nothing is checked and delete once a
			// cover is checked; tapping the same cover again unchecks it.
			assertEquals("Annuler", deleteLabel(activity));
			ShelfDriver.tapCover(activity, "10/02/2024");
			assertEquals("Supprimer", deleteLabel(activity));
			ShelfDriver.tapCover(activity, "10/02/2024");
			assertEquals("Annuler", deleteLabel(activity));
			ShelfDriver.tapCover(activity, "10/02/2024");
			ShelfDriver.tapCover(activity, "01/07/2023");
			activity.findViewById(R.id.delete_button).performClick();
			AppHost.idle(300);
			// Declines the confirmation, so nothing is deleted; the back press that follows is
			// what leaves the mode.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AppHost.idle(300);
			// back leaves the mode and clears the checks, deleting nothing
			activity.onBackPressed();
			AppHost.idle(300);
			assertEquals("Supprimer", deleteLabel(activity));
			assertEquals(Arrays.asList("01/07/2023", "10/02/2024"), ShelfDriver.coverDates(activity));
			assertTrue(ShelfDriver.issueFile("FR001.mz").isFile());

			// deleting the issue being downloaded cancels its download
			activity.findViewById(R.id.delete_button).performClick();
			ShelfDriver.tapCover(activity, "01/07/2023");
			activity.findViewById(R.id.delete_button).performClick();
			AppHost.idle(300);
			assertEquals("Supprimer 1 numéro ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.idle(300);
		});
		// Once the queue is empty, only FR001's files remain, so cancelling FR002's download left
		// none of its files behind.
		AppHost.idleUntil(() -> IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty(), 10000);
		AppHost.idle(1000);
		assertEquals(Arrays.asList("FR001", "FR001.json", "FR001.mz", "FR001_reflow"), sorted(ShelfDriver.issueFile("").list()));
		assertEquals(Arrays.asList("10/02/2024"), ShelfDriver.coverDates(activity));
	}

	private static String deleteLabel(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.delete_button_text_view)).getText().toString();
	}

	/**
	 * Sorts the array in place, because File.list gives its names in no guaranteed order.
	 */
	private static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}

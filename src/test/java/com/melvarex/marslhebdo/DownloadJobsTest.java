/*
 * Robolectric tests of the issue download queue, run against the stub server, which can hold a
 * file after a byte count, fail it with a status code, or release it. Each test opens Gratuit and
 * starts downloads from the details page or straight through IssueAccessFacade. It then waits with
 * waitFor for files in the issues folder, mostly the issue's json file that appears once it is
 * installed. It checks progress bars, labels, notifications, toasts and the paths requested from
 * the files and spare hosts. The helpers at the end read the shared catalogue, the issues folder
 * and the stub server's request log, so most tests clear that log just before the step they assert
 * on.
 */
package com.melvarex.marslhebdo;

import static com.melvarex.marslhebdo.ShelfDriver.covers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.controllers.MainFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.IssueViewCover;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Downloads: queue, progress, files, resume, cancel, failures and the spare host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DownloadJobsTest {


	/**
	 * Stops the stub server after each test.
	 */
	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void downloadingAFreeIssueFromItsDetailsFillsItsFolderWithProgressAndThenReadsRead() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		Issue fr001 = gratuit(0);
		// Sum of the three part sizes; the issue bar shows bytes received against this total.
		long total = fr001.documentSize + fr001.enrichmentsSize + fr001.reflowSize;
		// The server stops sending FR001.mz after 12000 bytes until releaseFiles, which freezes
		// the progress at a known point.
		AppHost.server().holdFile("FR001.mz", 12000);
		covers(activity).get(0).performClick();
		AppHost.idle(300);
		// Cleared after the details page opens so only the download's requests are asserted on
		// below.
		AppHost.server().clearRequests();
		topButton(activity).performClick();

		// held after 12000 bytes of the document: issue and part bars and the notification show it
		final int expected = (int) (12000 * 100 / total);
		final ProgressBar issueBar = (ProgressBar) activity.findViewById(R.id.issue_layout).findViewById(R.id.primary_progress_bar);
		waitFor(() -> issueBar.getProgress() == expected, 10000);
		assertTrue(AppHost.shownTexts(activity).contains("1 Mo restants sur 0 Mo"));
		assertEquals("Annuler", topButton(activity).getText().toString());
		// The notification title counts running downloads, and its text pairs the issue's date
		// with the same percent.
		waitFor(() -> notification().equals(Arrays.asList("1 téléchargement en cours", "10/02/2024 : " + expected + "%")), 5000);

		AppHost.server().releaseFiles();
		waitFor(() -> issueFile("FR001.json").exists() && "Lire".equals(topButton(activity).getText().toString()), 20000);
		// Parts are fetched one at a time in this order: document, enrichments archive, reflow
		// archive.
		assertEquals(Arrays.asList("/FR001.mz", "/FR001_1.zip", "/FR001_reflow.zip"), filesRequested("files.kiosk.example"));
		assertTrue(issueFile("FR001.mz").length() == fr001.documentSize && issueFile("FR001/photo_1.png").isFile()
				&& issueFile("FR001_reflow/reflow.json").isFile());
		// After install, the temporary document name and both archives are gone, and the archives'
		// contents sit in the issue folders.
		assertFalse(issueFile("FR001.mz_tmp").exists() || issueFile("FR001_1.zip").exists() || issueFile("FR001_reflow.zip").exists());
		assertEquals("Téléchargement terminé", notification().get(1));

		activity.onBackPressed();
		AppHost.idle(300);
		// Back on the list, the first cover reads Lire.
		assertEquals("Lire", state(covers(activity).get(0)));
	}

	@Test
	public void queuedIssuesDownloadOneAfterTheOtherAndAHighPriorityOneGoesNext() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		// Held so FR001 stays in progress while FR002 and the supplement join the queue.
		AppHost.server().holdFile("FR001.mz", 12000);
		download(activity, 0);
		activity.onBackPressed();
		download(activity, 1);
		// FR002 waits behind FR001
		assertTrue(AppHost.shownTexts(activity).toString(), AppHost.shownTexts(activity).containsAll(Arrays.asList("En attente…", "Annuler")));
		activity.onBackPressed();
		AppHost.idle(300);
		// The waiting label shows on FR002's cover too.
		assertEquals("En attente…", ((TextView) covers(activity).get(1).findViewById(R.id.cover_progress_text_view)).getText().toString());
		// the free supplement of ED003, asked with HIGH priority (as an update is), goes before FR002
		openMenuEntry(activity, "Éditions");
		// Index 1 of Éditions is the issue whose supplement is queued; only its document part is
		// asked for.
		Issue supplement = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction("Editions").getIssuesArrayList().get(1).supplement;
		supplement.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
		IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(supplement, IssueAccessFacade.DownloadPriority.HIGH);

		AppHost.server().releaseFiles();
		waitFor(() -> issueFile("FR002.json").exists(), 30000);
		// The HIGH request was served right after the running FR001 and ahead of FR002, which was
		// queued earlier.
		assertEquals(Arrays.asList("/FR001.mz", "/FR001_1.zip", "/FR001_reflow.zip", "/ED003S.mz", "/FR002.mz"), filesRequested("files.kiosk.example"));
		assertTrue(issueFile("FR001.json").exists() && issueFile("ED003S.json").exists());
	}

	@Test
	public void aDownloadCutByTheAppsEndResumesAtTheNextStartFromWhereItStopped() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		AppHost.server().holdFile("FR001.mz", 12000);
		download(activity, 0);
		final File tmp = issueFile("FR001.mz_tmp");
		final File queue = new File(new File(AppParameters.JSON_FILES_PATH), DownloadService.QUEUE_DUMP_FILE_NAME);
		// Waits until the partial file and the saved queue file both have bytes, so there is
		// something to resume from.
		waitFor(() -> tmp.length() > 0 && queue.length() > 0, 10000);
		// Size kept on disk at the cut, used for the expected Range header.
		long kept = tmp.length();

		// the app ends here; a new process starts (its Application starts the download service)
		AppHost.server().clearRequests();
		RuntimeEnvironment.getApplication().onCreate();
		activity = AppHost.launch().get();
		waitFor(() -> issueFile("FR001.json").exists(), 20000);
		StubServer.Request resumed = AppHost.server().requests().stream().filter(r -> r.path.equals("/FR001.mz")).findFirst().get();
		// The resumed request asks from the first missing byte: with 12000 bytes kept, the header
		// reads bytes=12000-.
		assertEquals("bytes=" + kept + "-", resumed.range);
		// The finished document equals a full fetch, so the resumed bytes were appended to the
		// kept ones and did not overwrite them.
		assertArrayEquals(fetch("https://files.kiosk.example/FR001.mz"), java.nio.file.Files.readAllBytes(issueFile("FR001.mz").toPath()));
		openMenuEntry(activity, "Gratuit");
		assertEquals("Lire", state(covers(activity).get(0)));
	}

	@Test
	public void partsAlreadyCompleteOnDiskAreNotFetchedAgainAndTheIssueIsInstalled() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		// an earlier attempt left FR002's whole document (under its download name): nothing is fetched
		copyToIssues("FR002.mz", "FR002.mz_tmp");
		download(activity, 1);
		waitFor(() -> issueFile("FR002.json").exists() && issueFile("FR002.mz").isFile(), 10000);
		assertEquals(Arrays.asList(), filesRequested("files.kiosk.example"));
		// FR001's reflow is in: the document and the enrichments come, then it is installed
		copyToIssues("FR001_reflow.zip", "FR001_reflow.zip");
		activity.onBackPressed();
		download(activity, 0);
		waitFor(() -> issueFile("FR001.json").exists(), 20000);
		// Only the two missing parts were fetched; the reflow archive already on disk was used.
		assertEquals(Arrays.asList("/FR001.mz", "/FR001_1.zip"), filesRequested("files.kiosk.example"));
		// and again with its enrichments in: after the document, the reflow
		IssueAccessFacade.getIssueAccessFacade().deleteOnDeviceIssue(gratuit(0));
		copyToIssues("FR001_1.zip", "FR001_1.zip");
		IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(gratuit(0), IssueAccessFacade.DownloadPriority.NORMAL);
		waitFor(() -> issueFile("FR001.json").exists(), 20000);
		assertEquals(Arrays.asList("/FR001.mz", "/FR001_reflow.zip"), filesRequested("files.kiosk.example"));
		// Both archives ended up unpacked, the one copied in as well as the one fetched.
		assertTrue(issueFile("FR001/photo_1.png").isFile() && issueFile("FR001_reflow/reflow.json").isFile());
	}

	@Test
	public void aResumedDownloadAnsweredWithAnErrorKeepsThePartAlreadyIn() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		issueFile("").mkdirs();
		// Writes the first 5000 bytes of the real document as a partial download.
		java.nio.file.Files.write(issueFile("FR001.mz_tmp").toPath(), Arrays.copyOf(fetch("https://files.kiosk.example/FR001.mz"), 5000));
		AppHost.server().failFile("FR001.mz", 403);
		AppHost.server().clearRequests();
		download(activity, 0);
		waitFor(() -> IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty(), 10000);
		// The request resumes at byte 5000 even though the server answers 403.
		assertEquals("bytes=5000-", AppHost.server().requests().stream().filter(r -> r.path.equals("/FR001.mz")).findFirst().get().range);
		// The failed answer leaves the partial file at its 5000 bytes.
		assertEquals(5000, issueFile("FR001.mz_tmp").length());
	}

	@Test
	public void cancellingTheDownloadRemovesItsPartialFilesAndStartsTheNextOne() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		AppHost.server().holdFile("FR001.mz", 12000);
		download(activity, 0);
		activity.onBackPressed();
		download(activity, 1);
		activity.onBackPressed();
		// Back to the list to reopen FR001, which is still held mid-download.
		AppHost.idle(300);
		covers(activity).get(0).performClick();
		AppHost.idle(300);
		assertEquals("Annuler", topButton(activity).getText().toString());
		// Cancels FR001 while it is held; releasing afterwards lets FR002 run.
		topButton(activity).performClick();
		AppHost.server().releaseFiles();
		waitFor(() -> issueFile("FR002.json").exists(), 20000);
		AppHost.idle(300);
		assertEquals("Télécharger", topButton(activity).getText().toString());
		// The cancelled issue leaves neither a partial file nor an install file.
		assertFalse(issueFile("FR001.mz_tmp").exists() || issueFile("FR001.json").exists());
		// FR001.mz was asked for once and not again after the cancel.
		assertEquals(Arrays.asList("/FR001.mz", "/FR002.mz"), filesRequested("files.kiosk.example"));
	}

	@Test
	public void aFailedDownloadShowsTheErrorAndTheQueueGoesOnAndAListedCodeSwitchesToTheSpareHost() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		// Holding the enrichments archive keeps FR001 running until FR002 is queued; FR001's
		// reflow then fails with 403 and FR002's document with 404.
		AppHost.server().holdFile("FR001_1.zip", 100);
		AppHost.server().failFile("FR001_reflow.zip", 403);
		AppHost.server().failFile("FR002.mz", 404);
		download(activity, 0);
		activity.onBackPressed();
		download(activity, 1);
		AppHost.server().releaseFiles();
		waitFor(() -> issueFile("FR002.json").exists(), 20000);
		AppHost.idle(300);
		assertEquals("Aucune connexion réseau. Réessayez plus tard.", ShadowToast.getTextOfLatestToast());
		// The 403 on FR001's reflow left it uninstalled.
		assertFalse(issueFile("FR001.json").exists());
		// The 404 on FR002's document sent the retry to the spare host, which served it.
		assertEquals(Arrays.asList("/FR002.mz"), filesRequested("spare.kiosk.example"));
		// The app reports the switch to the stub server, with the failing URL and the status code
		// as parameters.
		StubServer.Request notice = AppHost.server().requests().stream().filter(r -> r.path.endsWith("/notifySpareActivation")).findFirst().get();
		assertEquals("https://files.kiosk.example/FR002.mz", notice.params.get("fileUrl"));
		assertEquals("404", notice.params.get("errorCode"));
		activity.onBackPressed();
		AppHost.idle(300);
		// FR001 is back to its plain label and FR002 reads Lire.
		assertEquals(Arrays.asList("Gratuit", "Lire"), Arrays.asList(state(covers(activity).get(0)), state(covers(activity).get(1))));
	}

	@Test
	public void aQueuedIssueIsCancelledAloneAndCancelAllStopsTheDownloadAndEmptiesTheQueue() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		AppHost.server().holdFile("FR001.mz", 12000);
		download(activity, 0);
		activity.onBackPressed();
		download(activity, 1);
		// FR002's details are open and it is queued; tapping its top button cancels only FR002.
		topButton(activity).performClick();
		AppHost.idle(300);
		assertEquals("Télécharger", topButton(activity).getText().toString());
		// Only FR001, still held, stays pending.
		assertEquals(Arrays.asList(gratuit(0)), IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList());

		// The button reads Télécharger again, so this tap queues FR002 once more before everything
		// is cancelled.
		topButton(activity).performClick();
		AppHost.idle(300);
		// as a kiosk logout does
		IssueAccessFacade.getIssueAccessFacade().cancelAllDownloads();
		AppHost.server().releaseFiles();
		// Waits until the queue is empty and FR001's partial file has been removed.
		waitFor(() -> IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty() && !issueFile("FR001.mz_tmp").exists(), 10000);
		AppHost.idle(1000);
		// FR002 was never requested; FR001.mz was asked for once.
		assertEquals(Arrays.asList("/FR001.mz"), filesRequested("files.kiosk.example"));
		activity.onBackPressed();
		AppHost.idle(300);
		assertEquals(Arrays.asList("Gratuit", "Gratuit"), Arrays.asList(state(covers(activity).get(0)), state(covers(activity).get(1))));
	}

	@Test
	public void withoutNetworkTheDownloadIsRefusedWithTheErrorAndNothingIsQueued() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to the app.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		download(activity, 0);
		AppHost.idle(3000);
		assertEquals("Aucune connexion réseau. Réessayez plus tard.", ShadowToast.getTextOfLatestToast());
		assertEquals("Télécharger", topButton(activity).getText().toString());
		// Nothing was queued and the issue stays uninstalled.
		assertTrue(IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty());
		assertFalse(issueFile("FR001.json").exists());
	}

	// helpers

	/** A file of the issues folder (this test's storage). */
	static File issueFile(String name) {
		// Resolves the name under AppParameters.ISSUE_FILES_PATH; an empty name gives the folder
		// itself.
		return new File(AppParameters.ISSUE_FILES_PATH, name);
	}

	/** Puts a file the server serves into the issues folder under that name, as an earlier download left it; clears the requests. */
	static void copyToIssues(String served, String name) throws Exception {
		// Creates the issues folder first, since a fresh test may not have it yet.
		issueFile("").mkdirs();
		java.nio.file.Files.write(issueFile(name).toPath(), fetch("https://files.kiosk.example/" + served));
		AppHost.server().clearRequests();
	}

	/**
	 * Works like AppHost.idleUntil, but on a timeout it prints the files-host paths requested, the
	 * request count and the issues folder tree before rethrowing, so the failure log shows the
	 * state.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition, long ms) {
		try {
			AppHost.idleUntil(condition, ms);
		} catch (AssertionError e) {
			System.out.println("DBG " + filesRequested("files.kiosk.example") + AppHost.server().requests().size());
			list(issueFile(""), "");
			throw e;
		}
	}

	/**
	 * Prints the file name, plus the size for a file, then recurses into folders with two more
	 * spaces of indent.
	 */
	static void list(File f, String indent) {
		System.out.println("DBG " + indent + f.getName() + (f.isFile() ? " " + f.length() : ""));
		if (f.isDirectory())
			for (File c : f.listFiles())
				list(c, indent + "  ");
	}

	static Issue gratuit(int index) {
		// Reads from the shared catalogue, so it reflects the app's current data and its order.
		return GenericMagDataHolder.getSharedInstance().getMenuEntryByAction("Gratuit").getIssuesArrayList().get(index);
	}

	/** Opens the issue at that cover index and taps its Download button. */
	static void download(MainActivity activity, int index) {
		// Idles after each tap so the details page and the button's effect are in place before
		// returning.
		covers(activity).get(index).performClick();
		AppHost.idle(300);
		topButton(activity).performClick();
		AppHost.idle(300);
	}

	static Button topButton(MainActivity activity) {
		// The top button of the issue details layout; its text shows the current action, such as
		// Télécharger, Annuler or Lire.
		return (Button) activity.findViewById(R.id.issue_layout).findViewById(R.id.top_button);
	}

	static String state(IssueViewCover cover) {
		TextView state = (TextView) cover.findViewById(R.id.cover_state_text_view);
		// A label that is not visible counts as the empty string, so hidden and blank labels
		// compare the same.
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	static List<String> filesRequested(String host) {
		List<String> paths = new ArrayList<String>();
		for (StubServer.Request request : AppHost.server().requests())
			if (request.host.equals(host) && !request.path.endsWith(".png") && !request.path.endsWith(".jpg"))
				paths.add(request.path);
		return paths;
	}

	/** Title and text of the app's notification. */
	static List<String> notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first notification is read; an empty list comes back when none is posted, and a
		// missing title or text becomes the string "null".
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		if (notifications.isEmpty())
			return Arrays.asList();
		Notification notification = notifications.get(0);
		return Arrays.asList(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)),
				String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	static byte[] fetch(String url) throws Exception {
		// Reads the whole file straight from the stub server; downloaded copies are compared
		// against this.
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	static void openMenuEntry(MainActivity activity, String name) {
		// Unlike AccountsTestKit.openMenuEntry, it looks only inside the menu entries layout and
		// clicks every child whose text matches, not just the first.
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(300);
		ViewGroup entries = (ViewGroup) activity.findViewById(R.id.menu_entries_layout);
		for (int i = 0; i < entries.getChildCount(); i++)
			if (((TextView) entries.getChildAt(i)).getText().toString().equals(name))
				entries.getChildAt(i).performClick();
		AppHost.idle(1500);
	}
}

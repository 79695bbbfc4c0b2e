/*
 * Checks the kiosk login popup end to end: accepted and refused logins, device authorisation,
 * offline login from stored credentials, the web login page, re-reading the stored kiosk menu,
 * damaged stored contents, and logout while downloads run. kioskLogin opens the sliding menu,
 * fills the popup and waits for the outcome. menuTexts and kioskButton read the menu state the
 * assertions compare. Requests sent to the server are read back with requests from the statically
 * imported AccountsTestKit, and the server is stopped after each test.
 */
package com.melvarex.marslhebdo;

import static com.melvarex.marslhebdo.AccountsTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.controllers.MainFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class KioskJobsTest {

	@After
	public void tearDown() {
		AppHost.server().stop();
	}

	@Test
	public void kioskLoginAddsItsEntriesAndOpensItsDefaultOneAndLogoutRemovesThem() {
		MainActivity activity = AppHost.launch().get();
		kioskLogin(activity, "acme", "acme2024");
		assertTrue(menuTexts(activity).toString(), menuTexts(activity).containsAll(List.of("Kiosque ACME", "ACME RH")));
		// Takes the newest fetchContent request, so any earlier fetch does not decide the check;
		// its kiosqueId must be the kiosk's id.
		assertEquals("ACME", requests("fetchContent").get(requests("fetchContent").size() - 1).params.get("kiosqueId"));
		assertEquals("Se déconnecter", kioskButton(activity).getText().toString());

		kioskButton(activity).performClick();
		AppHost.idle(1000);
		assertFalse(menuTexts(activity).toString(), menuTexts(activity).contains("Kiosque ACME"));
		assertEquals("Se connecter", kioskButton(activity).getText().toString());
	}

	@Test
	public void kioskLoginRefusalsAndADeviceTheKioskAllows() throws Exception {
		MainActivity activity = AppHost.launch().get();
		kioskLogin(activity, "acme", "acme2023");
		assertEquals("Identifiant ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
		// Closes the refused login's popup before the next attempt opens another one.
		ShadowDialog.getLatestDialog().dismiss();
		kioskLogin(activity, "labo", "labo2024");
		assertEquals("Cet appareil n'est pas autorisé.", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(menuTexts(activity).contains("Kiosque Labo"));

		// Puts this test device's id on the labo kiosk's allowed list next to another id; the same
		// credentials that were just refused then log in.
		AppHost.server().setAllowedDevices("labo", "a1b2c3d4e5f60718", AppHost.DEVICE_ID);
		kioskLogin(activity, "labo", "labo2024");
		assertTrue(menuTexts(activity).toString(), menuTexts(activity).contains("Kiosque Labo"));
	}

	@Test
	public void theKioskMenuReadAgainAddsNoEntryTwice() throws Exception {
		MainActivity activity = AppHost.launch().get();
		kioskLogin(activity, "acme", "acme2024");
		int entries = GenericMagDataHolder.getSharedInstance().menuEntries.size();
		// Parses the stored, encrypted loginToKiosk response a second time; the shared holder's
		// entry count must not change, so a second parse of the same menu adds no duplicate.
		MenuJSONParser.parseJson(new JSONObject(FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, "loginToKiosk")));
		assertEquals(entries, GenericMagDataHolder.getSharedInstance().menuEntries.size());
	}

	@Test
	public void aKioskWhoseStoredContentsAreDamagedStillOpensWithTheError() throws Exception {
		MainActivity activity = AppHost.launch().get();
		kioskLogin(activity, "acme", "acme2024");
		// the server finds the stored copy up to date, and the app cannot read it
		Files.write(new File(AppParameters.JSON_FILES_PATH, "fetchContent_ACME").toPath(), "damaged".getBytes());
		openMenuEntry(activity, "Kiosque ACME");
		assertEquals("Impossible d'ouvrir ce kiosque.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineOnlyTheStoredKioskCredentialsLogIn() {
		MainActivity activity = AppHost.launch().get();
		kioskLogin(activity, "acme", "acme2024");
		kioskButton(activity).performClick(); // logout
		AppHost.idle(1000);

		// Stops the server and clears the active network so the next logins are offline; only the
		// credentials stored by the earlier successful login may pass, and the other kiosk gets
		// the no-network message.
		AppHost.server().stop();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		kioskLogin(activity, "labo", "labo2024");
		assertEquals("Aucune connexion réseau. Réessayez plus tard.", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();
		kioskLogin(activity, "acme", "acme2024");
		assertTrue(menuTexts(activity).toString(), menuTexts(activity).containsAll(List.of("Kiosque ACME", "ACME RH")));
	}

	@Test
	public void theKioskWebLoginPageLogsInByTheProfileItRedirectsTo() throws Exception {
		// With this parameter set, the kiosk button opens a dialog with a web view on the given
		// address instead of the form popup.
		AppHost.server().setAppParameter("corporateWebLoginUrl", "https://web.kiosk.example/corporate-login");
		MainActivity activity = AppHost.launch().get();
		MainFragment.getSlidingMenu().showMenu();
		kioskButton(activity).performClick();
		AppHost.idle(500);
		WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
		String loginPage = shadowOf(page).getLastLoadedUrl();
		assertEquals("https://web.kiosk.example/corporate-login", loginPage);

		// the user sends the page's form: the page redirects, the web view starts loading the new address
		HttpURLConnection sent = (HttpURLConnection) new URL(loginPage + "?login=acme&password=acme2024").openConnection();
		sent.setInstanceFollowRedirects(false);
		assertEquals(302, sent.getResponseCode());
		shadowOf(page).getWebViewClient().onPageStarted(page, sent.getHeaderField("Location"), null);
		AppHost.idle(2000);

		assertEquals("acme-staff", requests("loginToKioskByProfile").get(0).params.get("profile"));
		assertTrue(menuTexts(activity).toString(), menuTexts(activity).containsAll(List.of("Kiosque ACME", "ACME RH")));
	}

	@Test
	public void kioskLogoutWithDownloadsUnderWayAsksFirstAndCancelsThem() {
		MainActivity activity = AppHost.launch().get();
		kioskLogin(activity, "acme", "acme2024");
		openMenuEntry(activity, "Gratuit");
		openDetails(activity, "10/02/2024"); // FR001
		shown(activity, com.melvarex.views.IssueDetailsView.class).issueLayout.findViewById(R.id.top_button).performClick();
		final IssueAccessFacade downloads = IssueAccessFacade.getIssueAccessFacade();
		// Waits up to 10 s until a download is really running, so the logout below meets a
		// download under way and must ask first.
		AppHost.idleUntil(() -> downloads.getCurrentlyDownloadedIssue() != null, 10000);

		kioskButton(activity).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Des téléchargements sont en cours. Se déconnecter quand même ?", shadowOf(confirm).getMessage().toString());
		// Confirms the logout; after 500 ms of idling, the kiosk's entries must be gone from the
		// menu.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(500);
		assertFalse(menuTexts(activity).contains("Kiosque ACME"));
		// the queue is dropped; a part whose (small) file is already in does not wait to be cancelled
		AppHost.idleUntil(() -> downloads.getPendingIssuesList().isEmpty() && downloads.getCurrentlyDownloadedIssue() == null, 20000);
	}

	/**
	 * The same view serves as the login and the logout button, and its text tells which one it is.
	 */
	static TextView kioskButton(Activity activity) {
		return (TextView) activity.findViewById(R.id.kiosque_login_button);
	}

	/**
	 * Collects the text of each TextView that all finds under the menu entries layout; the list is
	 * also used as the failure message of the menu assertions.
	 */
	static List<String> menuTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		for (TextView row : all(activity.findViewById(R.id.menu_entries_layout), TextView.class)) {
			texts.add(row.getText().toString());
		}
		return texts;
	}

	/** Taps the menu's kiosk login button and sends the popup's form. */
	static void kioskLogin(Activity activity, String login, String password) {
		MainFragment.getSlidingMenu().showMenu();
		kioskButton(activity).performClick();
		AppHost.idle(300);
		final Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.email_edit_text)).setText(login);
		((EditText) popup.findViewById(R.id.password_edit_text)).setText(password);
		// Counts the toasts before sending, so the wait below can tell a new error toast from an
		// older one.
		final int toasts = ShadowToast.shownToastCount();
		popup.findViewById(R.id.validate_button).performClick();
		// Stops waiting when the loader is no longer visible or a new toast has appeared,
		// whichever comes first, capped at 10 s; the extra second lets the menu update.
		AppHost.idleUntil(() -> popup.findViewById(R.id.loader).getVisibility() != View.VISIBLE || ShadowToast.shownToastCount() > toasts, 10000);
		AppHost.idle(1000);
	}
}

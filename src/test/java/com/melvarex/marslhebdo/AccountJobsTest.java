/*
 * Exercises the editor subscription login from the Abonnement section: success and its replay at
 * the next start, refusals, the web form the server can ask for, logout, and the account links.
 * Each test checks the toast, the connect button's label, SecureDataHandler's connected flag, and
 * the state shown on a cover: a price when the issue is not owned, Télécharger when it is. Helpers
 * come from AccountsTestKit through its static import. openEditorSection must run before
 * editorLogin, which finds the shown login view and waits for an answer.
 */
package com.melvarex.marslhebdo;

import static com.melvarex.marslhebdo.AccountsTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.stubserver.StubServer;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.views.EditorSubscriptionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AccountJobsTest {

	/**
	 * A stored login is replayed at the next launch, as the first test shows, so the store is
	 * cleared after each test before the server stops.
	 */
	@After
	public void tearDown() throws Exception {
		clearStore();
		AppHost.server().stop();
	}

	@Test
	public void editorLoginOwnsTheSubscriptionsIssuesAndIsReplayedAtTheNextStart() throws Exception {
		MainActivity activity = AppHost.launch().get();
		// Before login, the issue dated 01/03/2024 shows its price.
		assertEquals("4,99 €", coverState(activity, "01/03/2024"));
		openEditorSection(activity);
		editorLogin(activity, "abonne@example.com", "mars2024");
		assertEquals("Bienvenue, abonné !", ShadowToast.getTextOfLatestToast());
		assertEquals("Se déconnecter", ((TextView) activity.findViewById(R.id.connect_to_editor_button)).getText().toString());
		openMenuEntry(activity, "Éditions");
		assertEquals("Télécharger", coverState(activity, "01/03/2024"));

		// With the request log cleared, the relaunch's last loginToEditor request must carry the
		// saved login, and the issue must still show as owned.
		AppHost.server().clearRequests();
		activity = AppHost.launch().get();
		List<StubServer.Request> logins = requests("loginToEditor");
		assertEquals("abonne@example.com", logins.get(logins.size() - 1).params.get("login"));
		assertEquals("Télécharger", coverState(activity, "01/03/2024"));
	}

	@Test
	public void editorLoginRefusalsAndAnIssueListSubscription() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openEditorSection(activity);
		editorLogin(activity, "abonne@example.com", "mars2023");
		assertEquals("Identifiant ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
		assertEquals("Se connecter", ((TextView) activity.findViewById(R.id.connect_to_editor_button)).getText().toString());
		// An expired account is refused with the server's own message as the toast.
		editorLogin(activity, "ancien@example.com", "mars2020"); // expired: the server's message
		assertEquals("Votre abonnement a pris fin le 2021-01-01.", ShadowToast.getTextOfLatestToast());
		assertFalse(SecureDataHandler.getSecureDataHandler().isConnectedToEditorSubscription());

		editorLogin(activity, "lecteur@example.com", "lecture"); // its issues, ED003 and HS001
		assertEquals(activity.getString(R.string.editor_login_successfull), ShadowToast.getTextOfLatestToast());
		openMenuEntry(activity, "Éditions");
		// This subscription owns only its own issues: 01/02/2024 can be downloaded, while
		// 01/03/2024 still shows its price.
		assertEquals("Télécharger", coverState(activity, "01/02/2024"));
		assertEquals("4,99 €", coverState(activity, "01/03/2024"));
	}

	@Test
	public void theWebFormTheServerAsksForEndsTheLoginWhenSentAndCancelsItWhenClosed() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openEditorSection(activity);
		editorLogin(activity, "nouveau@example.com", "inscription");
		// For this login the server asks for a form. The dialog's web view loads it with the login
		// URL-encoded.
		Dialog form = ShadowDialog.getLatestDialog();
		WebView page = (WebView) form.findViewById(R.id.form_web_view);
		assertEquals("https://web.kiosk.example/editor-form?login=nouveau%40example.com", shadowOf(page).getLastLoadedUrl());
		// Closing the form cancels the login: not connected, and the button still reads Se
		// connecter.
		form.findViewById(R.id.close_button).performClick();
		AppHost.idle(500);
		assertFalse(SecureDataHandler.getSecureDataHandler().isConnectedToEditorSubscription());
		assertEquals("Se connecter", ((TextView) activity.findViewById(R.id.connect_to_editor_button)).getText().toString());

		editorLogin(activity, "nouveau@example.com", "inscription");
		form = ShadowDialog.getLatestDialog();
		page = (WebView) form.findViewById(R.id.form_web_view);
		// the page sends its form: the web view goes to the form's action
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://web.kiosk.example/editor-form/done?login=nouveau%40example.com&name=Nina");
		// Sending the form dismisses the dialog, toasts Inscription terminée and marks the
		// subscription connected.
		AppHost.idle(500);
		assertFalse(form.isShowing());
		assertEquals("Inscription terminée", ShadowToast.getTextOfLatestToast());
		assertTrue(SecureDataHandler.getSecureDataHandler().isConnectedToEditorSubscription());
	}

	@Test
	public void editorLogoutAndTheAccountLinks() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openEditorSection(activity);
		editorLogin(activity, "abonne@example.com", "mars2024");
		// Logout restores the button label and clears the connected flag.
		tapText(activity, "Se déconnecter");
		assertEquals("Se connecter", ((TextView) activity.findViewById(R.id.connect_to_editor_button)).getText().toString());
		assertFalse(SecureDataHandler.getSecureDataHandler().isConnectedToEditorSubscription());

		tapText(activity, "Mot de passe oublié ?");
		// Each link starts an ACTION_VIEW activity. getNextStartedActivity consumes it, so the
		// second link is read on its own.
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://web.kiosk.example/password", link.getDataString());
		tapText(activity, "Créer un compte");
		assertEquals("https://web.kiosk.example/subscribe", shadowOf(activity).getNextStartedActivity().getDataString());

		openMenuEntry(activity, "Éditions");
		// After logout, the issue shows its price again.
		assertEquals("4,99 €", coverState(activity, "01/03/2024"));
	}

	static void openEditorSection(Activity activity) {
		// The Abonnement entry and then Déjà abonné au magazine bring up the view that editorLogin
		// looks for.
		openMenuEntry(activity, "Abonnement");
		tapText(activity, "Déjà abonné au magazine");
	}

	static void editorLogin(Activity activity, String login, String password) {
		// shown returns the visible EditorSubscriptionView. It is final because the wait condition
		// below captures it.
		final View editor = shown(activity, EditorSubscriptionView.class);
		((EditText) editor.findViewById(R.id.login_edit_text)).setText(login);
		((EditText) editor.findViewById(R.id.password_edit_text)).setText(password);
		editor.findViewById(R.id.connect_to_editor_button).performClick();
		// Waits up to 10 s until the loader is no longer visible, meaning the answer was handled,
		// or until a dialog is showing, as with the server's web form.
		AppHost.idleUntil(() -> editor.findViewById(R.id.loader).getVisibility() != View.VISIBLE
				|| ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
	}
}

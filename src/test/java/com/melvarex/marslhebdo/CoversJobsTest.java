/*
 * Robolectric tests of the category cover list and the issue details page, run against the stub
 * server's catalogue. Covers come from ShelfDriver.covers in list order and their labels from
 * DownloadJobsTest.state. Image requests read back from the stub server show which cover file was
 * fetched. The tests check header placement, blur, price and ownership labels, the details
 * buttons, and how app parameters set on the server before launch change them. Native graphics
 * mode is on so cover bitmaps hold rendered pixels that hasBlack can scan.
 */
package com.melvarex.marslhebdo;

import static com.melvarex.marslhebdo.ShelfDriver.covers;
import static com.melvarex.marslhebdo.DownloadJobsTest.openMenuEntry;
import static com.melvarex.marslhebdo.DownloadJobsTest.state;
import static com.melvarex.marslhebdo.DownloadJobsTest.topButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;

import com.melvarex.AppHost;
import com.melvarex.model.Issue;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.stubserver.StubServer;
import com.melvarex.views.ContentsListViewHeader;
import com.melvarex.views.IssueViewCover;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** Category covers (labels, "à la une" header, blur) and the issue details page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoversJobsTest {

	/**
	 * Stops the stub server after each test.
	 */
	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void aCategoryShowsACoverPerIssueWithItsLabelUnderTheALaUneHeaderAndBlursTheDisabledOne() throws Exception {
		MainActivity activity = AppHost.launch().get();
		// Éditions, à la une: ED004 heads the list with its HD cover, the others have their plain one
		List<IssueViewCover> covers = covers(activity);
		// The four Éditions issues, with the header one first.
		assertEquals(4, covers.size());
		assertTrue(inHeader(covers.get(0)) && !inHeader(covers.get(1)));
		// The header cover is fetched as a jpg and the others as png; the TreeSet ignores order
		// and repeated fetches.
		assertEquals(new TreeSet<String>(Arrays.asList("/ED001.png", "/ED002.png", "/ED003.png", "/ED004.jpg")), coversRequested());
		// the disabled ED001 is blurred: its black lettering is gone
		assertTrue(hasBlack(covers.get(2)) && !hasBlack(covers.get(3)));

		// the store's price is the label of a paid issue not owned
		assertEquals(Arrays.asList("4,99 €", "3,49 €", "2,99 €", "1,99 €"), states(activity));
		openMenuEntry(activity, "Gratuit");
		assertEquals(Arrays.asList("Gratuit", "Gratuit"), states(activity));
		// In Gratuit the first cover is not inside the header.
		assertFalse(inHeader(covers(activity).get(0)));

		// owned through the editor subscription: Download
		openMenuEntry(activity, "Abonnement");
		// Logs in through the editor subscription form, then idles three seconds for the reply
		// before going back to Éditions.
		activity.findViewById(R.id.editor_subscription_button).performClick();
		((EditText) activity.findViewById(R.id.login_edit_text)).setText("abonne@example.com");
		((EditText) activity.findViewById(R.id.password_edit_text)).setText("mars2024");
		activity.findViewById(R.id.connect_to_editor_button).performClick();
		AppHost.idle(3000);
		openMenuEntry(activity, "Éditions");
		assertEquals(Arrays.asList("Télécharger", "Télécharger", "Télécharger", "Télécharger"), states(activity));
		// Saves a screenshot of the list under that name.
		AppHost.screenshot(activity, "covers-editions");
	}

	@Test
	public void tappingACoverOpensItsDetailsWithItsSupplementBesideAndBackReturnsToTheList() throws Exception {
		MainActivity activity = AppHost.launch().get();
		// Cleared before the tap so coversRequested lists only the images the details page
		// fetched.
		AppHost.server().clearRequests();
		// Index 1 is the 01/02/2024 issue, as the texts asserted below show.
		covers(activity).get(1).performClick();
		AppHost.idle(1000);
		AppHost.screenshot(activity, "details-ed003");
		assertTrue(AppHost.shownTexts(activity).toString(), AppHost.shownTexts(activity).containsAll(
				Arrays.asList("Retour", "01/02/2024", "Acheter 3,49 €", "Déjà abonné au magazine", "S'abonner au numérique")));
		View supplement = activity.findViewById(R.id.supplement_layout);
		assertTrue(supplement.isShown() && supplement.findViewById(R.id.supplement_text_view).isShown());
		// the Buy state of a supplement reads Download (its price is unknown)
		assertEquals("Télécharger ", ((Button) supplement.findViewById(R.id.top_button)).getText().toString());
		assertEquals(new TreeSet<String>(Arrays.asList("/ED003.jpg", "/ED003S.jpg")), coversRequested());

		activity.onBackPressed();
		AppHost.idle(500);
		// Back hides the details layout and the list texts return: the category title, then each
		// cover's date and price label in list order.
		assertFalse(activity.findViewById(R.id.issue_layout).isShown());
		assertEquals(Arrays.asList("Éditions", "01/03/2024", "4,99 €", "01/02/2024", "3,49 €", "15/01/2024", "2,99 €", "01/01/2024", "1,99 €"),
				AppHost.shownTexts(activity));
	}

	@Test
	public void labelsAndButtonsFollowTheAppParametersThePreviewAndTheSupplementsParent() throws Exception {
		// Both parameters are set on the server before launch, so they are in place when the app
		// loads its data.
		AppHost.server().setAppParameter("hideIssuesPrices", 1);
		AppHost.server().setAppParameter("SubscriptionType", 2);
		MainActivity activity = AppHost.launch().get();
		// With prices hidden the first cover's label is empty; state also gives an empty string
		// for a hidden label.
		assertEquals("", state(covers(activity).get(0)));

		// ED002 has a preview: a second button for it; no "already member" with a web subscription
		covers(activity).get(2).performClick();
		AppHost.idle(500);
		// The price still shows on the details Buy button even though cover labels hide it.
		assertEquals(Arrays.asList("Retour", "15/01/2024", "Acheter 2,99 €", "Extrait gratuit", "S'abonner au numérique"), AppHost.shownTexts(activity));
		activity.onBackPressed();
		AppHost.idle(300);

		// the supplement of an issue not owned asks to buy the issue first
		covers(activity).get(1).performClick();
		AppHost.idle(500);
		// For an issue not owned, the supplement's top button shows a popup instead of starting a
		// download.
		activity.findViewById(R.id.supplement_layout).findViewById(R.id.top_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Achetez le numéro pour accéder à son supplément.", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		activity.onBackPressed();
		AppHost.idle(300);

		// a free issue is owned: Download and no second button
		openMenuEntry(activity, "Gratuit");
		covers(activity).get(1).performClick();
		AppHost.idle(500);
		assertEquals("Télécharger", topButton(activity).getText().toString());
		// The bottom button is hidden for the free issue.
		assertFalse(activity.findViewById(R.id.issue_layout).findViewById(R.id.bottom_button).isShown());
	}

	@Test
	public void aSupplementDownloadedWhileAnotherCategoryShowsLeavesItsCoversAsTheyAre() throws Exception {
		MainActivity activity = AppHost.launch().get();
		openMenuEntry(activity, "Gratuit");
		// Queued straight through the facade with HIGH priority while Gratuit is shown, without
		// going through the details page.
		Issue supplement = GenericMagDataHolder.getSharedInstance().getIssueByContentId("ED003S");
		supplement.addPartToBeDownloaded(Issue.PartToDownload.DOCUMENT);
		IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(supplement, IssueAccessFacade.DownloadPriority.HIGH);
		// The supplement's json file appears in the issues folder once it is installed; the extra
		// idle then lets the list react.
		AppHost.idleUntil(() -> ShelfDriver.issueFile("ED003S.json").exists(), 20000);
		AppHost.idle(500);
		// The Gratuit labels stay as they were.
		assertEquals(Arrays.asList("Gratuit", "Gratuit"), states(activity));
	}

	private static TreeSet<String> coversRequested() {
		TreeSet<String> paths = new TreeSet<String>();
		// Only single-segment paths ending in .png or .jpg on the files host count, such as
		// /ED003S.jpg, and not a nested path.
		for (StubServer.Request request : AppHost.server().requests())
			if (request.host.equals("files.kiosk.example") && request.path.matches("/\\w+\\.(png|jpg)"))
				paths.add(request.path);
		return paths;
	}

	/**
	 * Labels of the current covers, in list order.
	 */
	private static List<String> states(MainActivity activity) {
		List<String> states = new ArrayList<String>();
		for (IssueViewCover cover : covers(activity))
			states.add(state(cover));
		return states;
	}

	private static boolean inHeader(View view) {
		// Walks every ancestor up to the root, so a cover nested deep inside the header still
		// counts.
		for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
			if (parent instanceof ContentsListViewHeader)
				return true;
		return false;
	}

	private static boolean hasBlack(IssueViewCover cover) {
		// Expects the cover image view to hold a BitmapDrawable; any other drawable fails the
		// cast.
		Bitmap bitmap = ((BitmapDrawable) cover.getCoverImageView().getDrawable()).getBitmap();
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if ((bitmap.getPixel(x, y) & 0xFFFFFF) == 0)
					return true;
		return false;
	}
}

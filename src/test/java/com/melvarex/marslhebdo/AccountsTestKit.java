/*
 * Static helpers drive the running app for the account tests: they start the activity, find views
 * by walking the view tree, tap them and let the app run for a set time through AppHost.idle, and
 * read back the stub store and the stub server. The lookups cover, tapText and shown all rest on
 * all, which collects every matching view depth-first, and each takes the first shown match. When
 * nothing matches they throw an AssertionError naming what was missing instead of returning null.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.melvarex.AppHost;
import com.melvarex.controllers.MainFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.stubserver.StubServer;
import com.melvarex.views.IssueViewCover;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Test helpers of the billing, subscription, account and push tests. */
class AccountsTestKit {

	/** Starts the app with the store paid. */
	static MainActivity launchPaid() {
		// The paid flag is set after the controller is created but before the lifecycle is driven,
		// so start and resume already see a paid store.
		ActivityController<MainActivity> controller = AppHost.start();
		IInAppBillingService.paid = true;
		controller.start().resume().visible();
		AppHost.waitForMainScreen(controller.get());
		return controller.get();
	}

	/** The store forgets the purchases made. */
	static void clearStore() throws Exception {
		IInAppBillingService store = IInAppBillingService.getService();
		IInAppBillingService.paid = true;
		// Both purchase kinds are listed and each purchase is consumed by its token; the flag is
		// true during this loop and false on return, whatever it was before.
		for (String type : new String[] {"inapp", "subs"}) {
			for (String purchase : store.getPurchases(3, "", type, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
				store.consumePurchase(3, "", new JSONObject(purchase).getString("purchaseToken"));
			}
		}
		IInAppBillingService.paid = false;
	}

	/** A copy of the catalogue's issue of that menu action. */
	static Issue issue(String menuAction, String contentId) {
		for (MenuEntry entry : GenericMagDataHolder.getSharedInstance().menuEntries) {
			// Entries with another action give an empty list, so only issues of matching entries
			// are checked and the first contentId match wins.
			for (Issue issue : TextUtils.equals(entry.entryAction, menuAction) ? entry.getIssuesArrayList() : new ArrayList<Issue>()) {
				if (issue.contentId.equals(contentId)) {
					Issue copy = new Issue();
					// The copy is rebuilt from the issue's JSON form, so changing it leaves the
					// catalogue object as it is.
					copy.fillObjectFromJSON(issue.parseToJSON());
					return copy;
				}
			}
		}
		throw new AssertionError("no issue " + contentId + " in " + menuAction);
	}

	/**
	 * Taps the shown cover whose date label matches, then idles one second so the details page is
	 * up before returning.
	 */
	static void openDetails(Activity activity, String coverDate) {
		cover(activity, coverDate).performClick();
		AppHost.idle(1000);
	}

	/** The state (price, Télécharger, Lire...) the cover of that date shows. */
	static String coverState(Activity activity, String coverDate) {
		return ((TextView) cover(activity, coverDate).findViewById(R.id.cover_state_text_view)).getText().toString();
	}

	private static IssueViewCover cover(Activity activity, String coverDate) {
		// Only covers under the contents frame are searched, and a hidden cover with the same date
		// is skipped.
		for (IssueViewCover cover : all(activity.findViewById(R.id.contents_frame), IssueViewCover.class)) {
			if (cover.isShown() && coverDate.equals(((TextView) cover.findViewById(R.id.cover_description_text_view)).getText().toString())) {
				return cover;
			}
		}
		throw new AssertionError("no cover " + coverDate);
	}

	/** Opens the sliding menu and taps the entry with that name. */
	static void openMenuEntry(Activity activity, String name) {
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(500);
		tapText(activity, name);
		AppHost.idle(1500);
	}

	/** Taps the shown text view with that text. */
	static void tapText(Activity activity, String text) {
		// Searches the whole window, sliding menu included, and taps the first shown view whose
		// text matches exactly.
		for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) {
			if (view.isShown() && text.equals(view.getText().toString())) {
				view.performClick();
				AppHost.idle(500);
				return;
			}
		}
		throw new AssertionError("no " + text + " in " + AppHost.shownTexts(activity));
	}

	/** The store's purchase screen answers with the result it carries. */
	static void completeStorePurchase(Activity activity) {
		final ShadowActivity shadow = shadowOf(activity);
		// Peeking leaves the request in place; the get below takes it, so a later call waits for
		// the next purchase screen.
		AppHost.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null, 5000);
		ShadowActivity.IntentForResult buy = shadow.getNextStartedActivityForResult();
		assertNotNull("no purchase screen started", buy);
		// The request intent is sent back as the result data, so its own extras become the reply.
		shadow.receiveResult(buy.intent, Activity.RESULT_OK, buy.intent);
		AppHost.idle(1000);
	}

	/**
	 * Returns the stub server's recorded requests whose path ends with pathEnd, in recorded order;
	 * an empty list when none match.
	 */
	static List<StubServer.Request> requests(String pathEnd) {
		List<StubServer.Request> found = new ArrayList<StubServer.Request>();
		for (StubServer.Request request : AppHost.server().requests()) {
			if (request.path.endsWith(pathEnd)) {
				found.add(request);
			}
		}
		return found;
	}

	/**
	 * Returns the first shown view of that type in the window's depth-first order.
	 */
	static <T extends View> T shown(Activity activity, Class<T> type) {
		for (T view : all(activity.getWindow().getDecorView(), type)) {
			if (view.isShown()) {
				return view;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Pre-order walk: the root is added before its children and the children in index order, so a
	 * matching view comes before any matches nested inside it.
	 */
	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}

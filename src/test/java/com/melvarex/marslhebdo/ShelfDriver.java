package com.melvarex.marslhebdo;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.controllers.MainFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.views.IssueViewCover;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Taps through the app's own views for the library, kiosk, update and storage tests. */
public class ShelfDriver {

	/**
	 * Starts the app again as a new process: the Application is created again (AppHost.launch keeps
	 * it), which starts the download service, then MainActivity.
	 */
	public static MainActivity restart() {
		((GenericMagDataHolder) org.robolectric.RuntimeEnvironment.getApplication()).onCreate();
		return AppHost.launch().get();
	}

	/** Opens the menu and taps the entry with this name. */
	public static void openMenu(Activity activity, String entryName) {
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(300);
		ViewGroup entries = (ViewGroup) activity.findViewById(R.id.menu_entries_layout);
		View row = null;
		for (int i = 0; i < entries.getChildCount(); i++) {
			if (entryName.equals(((TextView) entries.getChildAt(i)).getText().toString())) {
				row = entries.getChildAt(i);
			}
		}
		assertNotNull(entryName, row);
		row.performClick();
		AppHost.idle(800);
	}

	/** Logs into a private kiosk through the menu's button and its popup. */
	public static void kioskLogin(Activity activity, String login, String password) {
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(300);
		activity.findViewById(R.id.kiosque_login_button).performClick();
		AppHost.idle(300);
		android.app.Dialog popup = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((TextView) popup.findViewById(R.id.email_edit_text)).setText(login);
		((TextView) popup.findViewById(R.id.password_edit_text)).setText(password);
		popup.findViewById(R.id.validate_button).performClick();
		AppHost.idle(2000);
	}

	/** The covers shown in the contents frame, in layout order. */
	public static List<IssueViewCover> covers(Activity activity) {
		List<IssueViewCover> covers = new ArrayList<IssueViewCover>();
		collect(activity.findViewById(R.id.contents_frame), covers);
		return covers;
	}

	/** The dates shown under the covers, in layout order. */
	public static List<String> coverDates(Activity activity) {
		List<String> dates = new ArrayList<String>();
		for (IssueViewCover cover : covers(activity)) {
			dates.add(((TextView) cover.findViewById(R.id.cover_description_text_view)).getText().toString());
		}
		return dates;
	}

	public static void tapCover(Activity activity, String date) {
		for (IssueViewCover cover : covers(activity)) {
			if (date.equals(((TextView) cover.findViewById(R.id.cover_description_text_view)).getText().toString())) {
				cover.performClick();
				AppHost.idle(800);
				return;
			}
		}
		throw new AssertionError("no cover " + date + " in " + coverDates(activity));
	}

	/** The issue's top button in the details page. */
	public static TextView topButton(Activity activity) {
		return (TextView) activity.findViewById(R.id.issue_layout).findViewById(R.id.top_button);
	}

	/** From a category's list: opens the issue, taps its download button and waits for its files. */
	public static void download(Activity activity, String date, final File document) {
		tapCover(activity, date);
		topButton(activity).performClick();
		AppHost.idleUntil(() -> document.isFile() && new File(document.getParent(), document.getName().replace(".mz", ".json")).isFile(), 30000);
		AppHost.idle(1000);
	}

	/** Goes back from the issue details to the list. */
	public static void back(Activity activity) {
		activity.findViewById(R.id.go_back_text_view).performClick();
		AppHost.idle(500);
	}

	/**
	 * Runs the action with every reply of the stand-in held back (its replies are made under the
	 * catalogue's lock): a slow server, so queued downloads stay queued.
	 */
	public static void withServerHeld(Runnable action) throws Exception {
		java.lang.reflect.Field field = com.melvarex.stubserver.StubServer.class.getDeclaredField("catalogue");
		field.setAccessible(true);
		synchronized (field.get(AppHost.server())) {
			action.run();
		}
	}

	/** The state label under a cover. */
	public static String coverState(IssueViewCover cover) {
		TextView state = (TextView) cover.findViewById(R.id.cover_state_text_view);
		TextView progress = (TextView) cover.findViewById(R.id.cover_progress_text_view);
		return (state.isShown() ? state.getText() : "") + (progress.isShown() ? "|" + progress.getText() : "");
	}

	public static File issueFile(String name) {
		return new File(AppParameters.ISSUE_FILES_PATH, name);
	}

	private static void collect(View view, List<IssueViewCover> covers) {
		if (view instanceof IssueViewCover && view.isShown()) {
			covers.add((IssueViewCover) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), covers);
			}
		}
	}
}

package com.melvarex.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.views.IssueViewCover;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Takes the app from its main screen to an issue's reader the way a user does: a category of the
 * menu, a cover, its buttons (download, then read), the notice of a preview.
 */
class ReaderFeaturesHost {

	/** The first shown view under root that matches, depth first. */
	static View find(View root, Predicate<View> matches) {
		if (root == null || !root.isShown()) {
			return null;
		}
		if (matches.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), matches);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts shown under root, in layout order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		find(root, v -> {
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				texts.add(((TextView) v).getText().toString());
			}
			return false;
		});
		return texts;
	}

	static View text(View root, final String text) {
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** Taps the shown text (or the nearest clickable view holding it) in the activity's window. */
	static void tap(Activity activity, String text) {
		View v = text(activity.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" in " + AppHost.shownTexts(activity));
		}
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		AppHost.idle(1000);
	}

	/** Opens a category of the menu and the details of the cover with that date. */
	static void openCover(MainActivity activity, String category, final String date) {
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(500);
		tap(activity, category);
		View cover = find(activity.findViewById(R.id.contents_frame), v -> v instanceof IssueViewCover
				&& date.contentEquals(((TextView) v.findViewById(R.id.cover_description_text_view)).getText()));
		cover.performClick();
		AppHost.idle(1500);
	}

	/** Runs the app until the text shows (a download ends with its read button). */
	static void waitFor(Activity activity, String text) {
		AppHost.idleUntil(() -> text(activity.getWindow().getDecorView(), text) != null, 60000);
	}

	/** The reader the app started, created and shown. */
	static ActivityController<FCReadActivity> reader(MainActivity activity) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started == null || !started.intent.getComponent().getClassName().equals(FCReadActivity.class.getName())) {
			throw new AssertionError("no reader started: " + (started == null ? null : started.intent));
		}
		return Robolectric.buildActivity(FCReadActivity.class, started.intent).setup();
	}
}

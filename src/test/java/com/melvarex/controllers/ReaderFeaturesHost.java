package com.melvarex.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.views.IssueViewCover;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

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
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		}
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
		try {
			AppHost.idleUntil(() -> text(activity.getWindow().getDecorView(), text) != null, 90000);
		} catch (AssertionError e) {
			throw new AssertionError("no \"" + text + "\" in " + AppHost.shownTexts(activity), e);
		}
	}

	/** Downloads the free issue FR001 (enrichments, reflow, components) and opens it: its reader, created and shown. */
	static ActivityController<FCReadActivity> openFreeIssue(MainActivity main) {
		openCover(main, "Gratuit", "10/02/2024");
		tap(main, "Télécharger");
		waitFor(main, "Lire");
		tap(main, "Lire");
		return reader(main);
	}

	/** The dialog shown last, and its texts. */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> dialogTexts() {
		return dialog() != null && dialog().isShowing() ? texts(dialog().getWindow().getDecorView()) : new ArrayList<String>();
	}

	/** What the activity's window shows now: a frame drawn at the clock's time, so animations move on. */
	static Bitmap frame(Activity activity) {
		View root = activity.getWindow().getDecorView();
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The reader the app started, created and shown. */
	static ActivityController<FCReadActivity> reader(MainActivity activity) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started == null || !started.intent.getComponent().getClassName().equals(FCReadActivity.class.getName())) {
			throw new AssertionError("no reader started: " + (started == null ? null : started.intent));
		}
		return Robolectric.buildActivity(FCReadActivity.class, started.intent).setup();
	}

	/** Touches the reader at a point of the page view (view pixels): down, moves to (toX, toY) in 'steps', up. */
	static void touch(Activity reader, float x, float y, float toX, float toY, int steps) {
		View page = ((FCReadActivity) reader).controller.magView;
		int[] at = new int[2];
		page.getLocationInWindow(at);
		long t = android.os.SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		for (int i = 1; i <= steps; i++) {
			reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
					at[0] + x + (toX - x) * i / steps, at[1] + y + (toY - y) * i / steps, 0));
		}
		reader.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + steps * 10 + 10, android.view.MotionEvent.ACTION_UP, at[0] + toX, at[1] + toY, 0));
		AppHost.idle(600);
	}

	/** Taps the reader at a point of the page (page image pixels). */
	static void tapPage(Activity reader, int x, int y) {
		com.melvarex.mozzo.MozzoMagView page = ((FCReadActivity) reader).controller.magView;
		float vx = page.pageLeft + x * page.m_wRatioForPicto, vy = page.pageTop + y * page.m_hRatioForPicto;
		touch(reader, vx, vy, vx, vy, 0);
	}

	/** Swipes the reader's page towards the left (the next page when reading left to right). */
	static void swipeLeft(Activity reader) {
		View page = ((FCReadActivity) reader).controller.magView;
		touch(reader, page.getWidth() * 0.8f, page.getHeight() / 2f, page.getWidth() * 0.2f, page.getHeight() / 2f, 4);
	}
}

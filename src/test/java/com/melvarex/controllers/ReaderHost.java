package com.melvarex.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.IssueViewCover;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * Drives the app to its reader the way a user does: a category of the menu, an issue's cover, its
 * details, the download, then Read, which makes ReadIssueCommand start FCReadActivity; and the
 * reader's gestures and results.
 */
public class ReaderHost {

	/** Opens that entry of the menu; returns the cover of its issue that shows that date. */
	public static View cover(MainActivity activity, String entry, String coverDate) {
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(300);
		click(find(activity.getWindow().getDecorView(), TextView.class, entry));
		AppHost.idle(1500);
		View cover = find(activity.findViewById(R.id.contents_frame), TextView.class, coverDate);
		while (!(cover instanceof IssueViewCover)) {
			cover = (View) cover.getParent();
		}
		return cover;
	}

	/** Opens the details of the issue of that category whose cover shows that date; returns its top button. */
	public static View details(MainActivity activity, String category, String coverDate) {
		click(cover(activity, category, coverDate));
		AppHost.idle(1000);
		return activity.findViewById(R.id.issue_layout).findViewById(R.id.top_button);
	}

	/** Downloads the free issue with the details' top button, waits for the download, then taps Read. */
	public static ShadowActivity.IntentForResult downloadAndRead(MainActivity activity, String category, String coverDate, final String contentId) {
		View top = details(activity, category, coverDate);
		click(top);
		AppHost.idleUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return IssueAccessFacade.getIssueAccessFacade().getDownloadedIssuesMap().containsKey(contentId)
						&& IssueAccessFacade.getIssueAccessFacade().getCurrentlyDownloadedIssue() == null;
			}
		}, 30000);
		AppHost.idle(500);
		return read(activity, top);
	}

	/** Taps Read (or a downloaded issue's cover in the library): the intent ReadIssueCommand starts for its result. */
	public static ShadowActivity.IntentForResult read(MainActivity activity, View readButton) {
		click(readButton);
		// memory may be collected while the app asks the server whether the issue is up to date
		System.gc();
		final ShadowActivity shadow = shadowOf(activity);
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		AppHost.idleUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				started[0] = shadow.getNextStartedActivityForResult();
				return started[0] != null;
			}
		}, 20000);
		return started[0];
	}

	/** Starts the reader from the intent the app made, as the system would. */
	public static ActivityController<FCReadActivity> open(ShadowActivity.IntentForResult started) {
		ActivityController<FCReadActivity> reader = Robolectric.buildActivity(FCReadActivity.class, started.intent).setup();
		AppHost.idle(300);
		return reader;
	}

	/** Hands the finished reader's result back to the activity that started it, as the system would. */
	public static void returnResult(Activity caller, ShadowActivity.IntentForResult started, ActivityController<FCReadActivity> reader) {
		ShadowActivity shadow = shadowOf(reader.get());
		reader.pause().stop().destroy();
		shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		AppHost.idle(500);
	}

	/** The name of the page image the reader shows. */
	public static String shownPage(FCReadActivity reader) {
		return reader.controller.magView.pageBitmap.bmp != null ? reader.controller.magView.page.image : null;
	}

	/** Whether the reader's menu bar is on screen over its veil. */
	public static boolean menuShown(FCReadActivity reader) {
		return reader.findViewById(R.id.reader_menu_gray_view).isShown() && reader.findViewById(R.id.reader_menu_quit).getBottom() > 0;
	}

	/** A quick horizontal swipe of a finger across the page: -1 towards the left, 1 towards the right. */
	public static void swipe(Activity reader, int direction) {
		long t = SystemClock.uptimeMillis();
		float x = direction < 0 ? 300 : 60;
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			reader.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x + direction * 50 * i, 300, 0));
		}
		AppHost.idle(500);
	}

	/** A tap, then the given time going by. */
	public static void tap(Activity reader, float x, float y, long thenMillis) {
		long t = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.idle(thenMillis);
	}

	public static void click(View view) {
		if (!view.performClick()) {
			throw new AssertionError("nothing listens to " + view);
		}
	}

	/** The first shown view of that class (with that text, for a TextView; null for any) under root. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, Class<T> type, String text) {
		if (root.isShown() && type.isInstance(root) && (text == null || (root instanceof TextView && text.equals(((TextView) root).getText().toString())))) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				try {
					return find(((ViewGroup) root).getChildAt(i), type, text);
				} catch (AssertionError e) {
					// not in that branch
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\" shown under " + root);
	}
}

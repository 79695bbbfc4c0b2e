package com.melvarex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.model.GenericConst;
import com.melvarex.views.IssueViewCover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MainActivity under Robolectric with the stand-in server up. Prints what the
 * splash screen, the main screen, the opened menu, the newest issue's details and the subscription
 * screen show, and writes their screenshots under target/screens/. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = AppHost.start();
		Activity activity = controller.get();
		// the splash is shown while the app loads: taken at its first drawing
		final Activity shown = activity;
		activity.getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (shown.getFragmentManager().findFragmentByTag(GenericConst.SPLASH_SCREEN_FRAGMENT_TAG) != null) {
					shown.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
					try {
						show(shown, "splash");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
				return true;
			}
		});
		controller.start().resume().visible();
		AppHost.waitForMainScreen(activity);
		AppHost.idle(2000);
		show(activity, "main");
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(1000);
		show(activity, "menu");
		MainFragment.getSlidingMenu().showContent();
		AppHost.idle(1000);
		shown(activity.getWindow().getDecorView(), IssueViewCover.class, null).performClick(); // the newest issue, a paid one
		AppHost.idle(1000);
		show(activity, "details");
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(1000);
		shown(activity.getWindow().getDecorView(), TextView.class, "Abonnement").performClick();
		AppHost.idle(1500);
		show(activity, "subscription");
		AppHost.server().stop();
	}

	/** The first shown view of that type (with that text, for a text view). */
	private static View shown(View view, Class<?> type, String text) {
		if (view.isShown() && type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return view;
		}
		for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = shown(((ViewGroup) view).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + " screen (" + AppHost.screenshot(activity, name) + "):");
		for (String text : AppHost.shownTexts(activity)) {
			System.out.println("   " + text);
		}
	}
}

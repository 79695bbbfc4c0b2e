package com.melvarex;

import android.app.Activity;
import android.view.ViewTreeObserver;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.ShelfDriver;
import com.melvarex.model.GenericConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MainActivity under Robolectric with the stand-in server up. Prints what the
 * splash screen, the main screen, the opened menu, the newest issue's details and the subscription
 * screen show, and writes their screenshots under target/screens/. Run by the README's start
 * command, not by the test run.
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
		ShelfDriver.covers(activity).get(0).performClick(); // the newest issue, a paid one
		AppHost.idle(1000);
		show(activity, "details");
		ShelfDriver.openMenu(activity, "Abonnement");
		AppHost.idle(700);
		show(activity, "subscription");
		AppHost.server().stop();
	}

	private static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + " screen (" + AppHost.screenshot(activity, name) + "):");
		for (String text : AppHost.shownTexts(activity)) {
			System.out.println("   " + text);
		}
	}
}

package com.melvarex.controllers;

import com.melvarex.AppHost;
import com.melvarex.marslhebdo.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFeaturesTest {

	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void explorePreview() throws Exception {
		MainActivity main = AppHost.launch().get();
		ReaderFeaturesHost.openCover(main, "Éditions", "15/01/2024");
		System.out.println("TEXTS " + AppHost.shownTexts(main));
		ReaderFeaturesHost.tap(main, "Extrait gratuit");
		ReaderFeaturesHost.waitFor(main, "Lire l'extrait");
		ReaderFeaturesHost.tap(main, "Lire l'extrait");
		AppHost.screenshot(main, "x-notice");
		System.out.println("TEXTS " + AppHost.shownTexts(main));
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DIALOG " + ReaderFeaturesHost.texts(d.getWindow().getDecorView()));
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(1000);
		ActivityController<FCReadActivity> reader = ReaderFeaturesHost.reader(main);
		System.out.println("SECURE " + (reader.get().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE));
		AppHost.idle(21000);
		AppHost.screenshot(reader.get(), "x-preview-end");
		System.out.println("TEXTS " + AppHost.shownTexts(reader.get()));
		android.widget.PopupWindow pw = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("POPUP " + pw + (pw == null ? "" : ReaderFeaturesHost.texts(pw.getContentView())));
	}

	@Test
	public void exploreComponents() throws Exception {
		MainActivity main = AppHost.launch().get();
		ReaderFeaturesHost.openCover(main, "Gratuit", "10/02/2024");
		ReaderFeaturesHost.tap(main, "Télécharger");
		ReaderFeaturesHost.waitFor(main, "Lire");
		ReaderFeaturesHost.tap(main, "Lire");
		ActivityController<FCReadActivity> reader = ReaderFeaturesHost.reader(main);
		ReaderFeaturesHost.tap(reader.get(), "OK");
		AppHost.idle(1000);
		dump(reader.get(), "p1");
		reader.pause().stop();
		dump(reader.get(), "p1-stopped");
		reader.start().resume();
		AppHost.idle(500);
		dump(reader.get(), "p1-resumed");
		if (true) return;
		ReaderFeaturesHost.tapPage(reader.get(), 100, 100);
		dump(reader.get(), "p1-c1");
		ReaderFeaturesHost.tapPage(reader.get(), 230, 340);
		dump(reader.get(), "p1-c2");
		ReaderFeaturesHost.swipeLeft(reader.get());
		dump(reader.get(), "p2");
		ReaderFeaturesHost.tapPage(reader.get(), 100, 100);
		dump(reader.get(), "p2-web");
		ReaderFeaturesHost.swipeLeft(reader.get());
		dump(reader.get(), "p2-web-swiped");
		reader.get().findViewById(com.melvarex.marslhebdo.R.id.close_fullscreen_web_view).performClick();
		AppHost.idle(500);
		dump(reader.get(), "p2-closed");
		ReaderFeaturesHost.swipeLeft(reader.get());
		dump(reader.get(), "p3");
		ReaderFeaturesHost.swipeLeft(reader.get());
		ReaderFeaturesHost.swipeLeft(reader.get());
		ReaderFeaturesHost.swipeLeft(reader.get());
		reader.pause().stop();
		dump(reader.get(), "stopped");
		System.out.println("GA " + com.google.android.gms.analytics.Tracker.SENT);
		System.out.println("AT " + com.atinternet.tracker.Tracker.SENT);
		System.out.println("FL " + com.flurry.android.FlurryAgent.SENT);
	}

	static void dump(FCReadActivity r, String name) throws Exception {
		AppHost.screenshot(r, "x-" + name);
		com.melvarex.mozzo.MozzoMagView m = r.controller.magView;
		StringBuilder b = new StringBuilder("DUMP " + name + " page=" + r.controller.getCurrentPage() + " ratio=" + m.m_wRatioForPicto + " left=" + m.pageLeft + " top=" + m.pageTop + " route=" + m.routeEventsToActivated + "\n");
		for (int i = 0; i < m.getChildCount(); i++) {
			android.view.View v = m.getChildAt(i);
			b.append("   " + v.getClass().getSimpleName() + " " + ((com.melvarex.mozzo.views.MozzoIACView) v).getComponent().id + " " + v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom() + " vis=" + v.getVisibility() + "\n");
		}
		for (com.melvarex.mozzo.views.MozzoIACView v : m.activatedComponent) b.append("   active " + v.getComponent().id + "\n");
		System.out.println(b);
	}

	public void explore() throws Exception {
		MainActivity main = AppHost.launch().get();
		ReaderFeaturesHost.openCover(main, "Gratuit", "10/02/2024");
		AppHost.screenshot(main, "x-details");
		System.out.println("TEXTS " + AppHost.shownTexts(main));
		ReaderFeaturesHost.tap(main, "Télécharger");
		ReaderFeaturesHost.waitFor(main, "Lire");
		ReaderFeaturesHost.tap(main, "Lire");
		ActivityController<FCReadActivity> reader = ReaderFeaturesHost.reader(main);
		AppHost.idle(3000);
		AppHost.screenshot(reader.get(), "x-reader");
		System.out.println("TEXTS " + AppHost.shownTexts(reader.get()));
		ReaderFeaturesHost.tap(reader.get(), "OK");
		reader.get().findViewById(com.melvarex.marslhebdo.R.id.reflow_button).performClick();
		AppHost.idle(1000);
		org.robolectric.shadows.ShadowActivity.IntentForResult r = org.robolectric.Shadows.shadowOf(reader.get()).getNextStartedActivityForResult();
		System.out.println("REFLOW " + r.intent + " " + r.intent.getExtras() + " " + r.requestCode);
		ActivityController<com.melvarex.widget.reflow.ReflowScreenActivity> reflow = org.robolectric.Robolectric.buildActivity(com.melvarex.widget.reflow.ReflowScreenActivity.class, r.intent).setup();
		AppHost.idle(2000);
		AppHost.screenshot(reflow.get(), "x-reflow");
		System.out.println("TEXTS " + AppHost.shownTexts(reflow.get()));
		android.webkit.WebView wv = reflow.get().findViewById(com.melvarex.marslhebdo.R.id.reflow_web_view);
		System.out.println("URL " + org.robolectric.Shadows.shadowOf(wv).getLastLoadedUrl());
		reflow.get().findViewById(com.melvarex.marslhebdo.R.id.reflow_list_button).performClick();
		AppHost.idle(500);
		AppHost.screenshot(reflow.get(), "x-reflow-list");
		System.out.println("TEXTS " + AppHost.shownTexts(reflow.get()));
		reflow.get().findViewById(com.melvarex.marslhebdo.R.id.reflow_gallery_button).performClick();
		AppHost.idle(500);
		AppHost.screenshot(reflow.get(), "x-reflow-gallery");
		System.out.println("TEXTS " + AppHost.shownTexts(reflow.get()));
	}
}

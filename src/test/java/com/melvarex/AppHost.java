package com.melvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.marslhebdo.MainActivity;
import com.android.vending.billing.IInAppBillingService;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app the way its host does under Robolectric: the stand-in server is up, MainActivity is
 * started, the services the app starts are created and given their intents, and the main looper
 * runs (its clock moving on) while the app's background work completes.
 */
public class AppHost {

	public static final String DEVICE_ID = "3f2a9c41d7e85b60";

	private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	public static StubServer server() {
		return StubServer.start();
	}

	/** Starts MainActivity with the stand-in server up and waits for the main screen. */
	public static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = start().start().resume().visible();
		waitForMainScreen(controller.get());
		return controller;
	}

	/** Creates MainActivity with the stand-in server up: the splash screen is on its way. */
	public static ActivityController<MainActivity> start() {
		server();
		newProcess();
		// a device has an id; the app sends it with every call and keys its local encryption on it
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		services.clear();
		return Robolectric.buildActivity(MainActivity.class).create();
	}

	public static void waitForMainScreen(final Activity activity) {
		idleUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return activity.getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) != null;
			}
		}, 20000);
		idle(500);
	}

	/**
	 * Robolectric gives each test a new Application but keeps the app's static state: clear the
	 * singletons and settings a new process would not have (the Application's own settings stay).
	 */
	static void newProcess() {
		try {
			for (String[] field : SINGLETONS) {
				Field f = Class.forName(field[0]).getDeclaredField(field[1]);
				f.setAccessible(true);
				f.set(null, null);
			}
			List<String> kept = Arrays.asList("APP_ID", "IS_DEVELOPER_IDENTITY_HIDDEN", "BASE_64_ENCODED_PUBLIC_KEY",
					"ISSUE_FILES_PATH", "JSON_FILES_PATH", "COVERS_FILES_PATH", "V3_OLD_FILE_PATH");
			for (Field f : AppParameters.class.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !kept.contains(f.getName())) {
					f.set(null, java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(f.getType(), 1), 0));
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		MainActivity.DEVICE_IS_A_TABLET = false;
		MozzoBitmapManager.instance = new MozzoBitmapManager();
		IInAppBillingService.paid = false;
		com.flurry.android.FlurryAgent.SENT.clear();
		com.atinternet.tracker.Tracker.SENT.clear();
		com.google.android.gms.analytics.Tracker.SENT.clear();
	}

	private static final String[][] SINGLETONS = {
			{"com.melvarex.utils.IssueAccessFacade", "issueAccessFacade"},
			{"com.melvarex.utils.SecureDataHandler", "secureDataHandler"},
			{"com.melvarex.utils.BookmarksManager", "bookmarksManager"},
			{"com.melvarex.utils.PreviewManager", "previewManager"},
			{"com.melvarex.utils.StatisticManager", "statisticManagerSharedInstance"},
			{"com.melvarex.utils.GoogleAnalyticsManager", "googleAnalyticsManagerSingelton"},
			{"com.melvarex.utils.LazyImageLoader", "lazyImageLoader"},
			{"com.melvarex.utils.MozzoV3Database", "database"},
			{"com.melvarex.marslhebdo.GCMHandler", "gcmHandlerSharedInstance"},
			{"com.melvarex.marslhebdo.DownloadService", "downloadService"},
			{"com.melvarex.controllers.MainFragment", "slidingMenu"},
			{"com.melvarex.controllers.FCReadActivity", "readerInstance"},
			{"com.melvarex.model.Issue", "sortOption"},
			{"com.melvarex.mozzo.MozzoReaderController", "statistic"},
			{"com.melvarex.mozzo.MozzoFileProxy", "overloadedDir"}};

	/** Runs the main looper for the given time of its clock, with the app's threads going on. */
	public static void idle(long millis) {
		for (long t = 0; t <= millis; t += 50) {
			step();
		}
	}

	/** Runs the main looper until the condition holds; fails after the given time. */
	public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in " + timeoutMillis + " ms");
			}
			step();
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		runStartedServices();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Creates each service the app started (once, as the system does) and hands it the intent. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class cls = Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(cls)) {
					Robolectric.buildIntentService(cls, intent).create().handleIntent();
					continue;
				}
				Service service = services.get(cls);
				if (service == null) {
					service = (Service) Robolectric.buildService(cls, intent).create().get();
					services.put(cls, service);
				}
				service.onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts the activity's window shows, in layout order. */
	public static List<String> shownTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Writes a PNG of the activity's window to target/screens/name.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}

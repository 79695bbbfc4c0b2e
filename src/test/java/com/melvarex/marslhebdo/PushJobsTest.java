/*
 * Robolectric tests for push messaging. When the server's parameters give a push key, the app
 * registers a regId at launch through a registerAndroid request. A broadcast of the receive intent
 * to the app's package then shows a notification that opens MainActivity. A known id is sent again
 * at the next launch. A refused registration leads to an unregisterAndroid request, and the launch
 * after that obtains a new id. The stub server is stopped after each test.
 */
package com.melvarex.marslhebdo;

import static com.melvarex.marslhebdo.AccountsTestKit.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.melvarex.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PushJobsTest {

	@After
	public void tearDown() {
		AppHost.server().stop();
	}

	@Test
	public void atStartTheDeviceRegistersForPushesAndAPushShowsANotificationOpeningTheApp() throws Exception {
		// The app registers only when the server's parameters carry a push key, so it is set
		// before launching.
		AppHost.server().setAppParameter("AndroidPushKey", "761234567890");
		AppHost.launch();
		AppHost.idleUntil(() -> !requests("registerAndroid").isEmpty(), 10000);
		assertTrue(requests("registerAndroid").get(0).params.get("regId").length() > 0);

		Application app = RuntimeEnvironment.getApplication();
		// The category equal to the package name addresses the app's own receiver, and the title
		// and message extras become the notification's title and text.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", "Mars l'Hebdo n°5").putExtra("message", "Le nouveau numéro est arrivé"));
		// Gives the receiver time to post the notification before the NotificationManager shadow
		// is read.
		AppHost.idle(500);

		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Mars l'Hebdo n°5", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Le nouveau numéro est arrivé", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		// The content intent's saved intent shows that tapping the notification opens
		// MainActivity.
		Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void theKnownIdIsSentAgainAtTheNextStartAndARefusalUnregistersIt() throws Exception {
		AppHost.server().setAppParameter("AndroidPushKey", "761234567890");
		AppHost.launch();
		AppHost.idleUntil(() -> !requests("registerAndroid").isEmpty(), 10000);
		String regId = requests("registerAndroid").get(0).params.get("regId");

		// Clearing the recorded requests ensures that the request at index 0 below comes from the
		// second launch.
		AppHost.server().clearRequests();
		AppHost.server().refuseRegistration(true);
		AppHost.launch();
		AppHost.idleUntil(() -> !requests("unregisterAndroid").isEmpty(), 10000);
		// The id stored at the first launch is sent again, rather than a new one being requested.
		assertEquals(regId, requests("registerAndroid").get(0).params.get("regId")); // no new registration
		assertEquals(regId, requests("unregisterAndroid").get(0).params.get("regId"));

		AppHost.server().refuseRegistration(false);
		AppHost.server().clearRequests();
		// Once the id has been unregistered, this launch must obtain an id that differs from the
		// stored one.
		AppHost.launch(); // unregistered: a new id is asked for
		AppHost.idleUntil(() -> !requests("registerAndroid").isEmpty(), 10000);
		assertNotNull(requests("registerAndroid").get(0).params.get("regId"));
		assertTrue(!regId.equals(requests("registerAndroid").get(0).params.get("regId")));
	}
}

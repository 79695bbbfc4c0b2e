/*
 * Checks how local data is stored and read back through FileProxy under
 * AppParameters.JSON_FILES_PATH. Web-service replies and secure data are written encrypted,
 * reading them back depends on the device's ANDROID_ID, and clear text is accepted only while the
 * static flag AppParameters.ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE is true. The tests set that flag
 * themselves, and the second test ends with it false.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.controllers.MainFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.PreviewManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageJobsTest {

	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void webserviceRepliesAndSecureDataAreSavedEncryptedAndReadBackAfterARestartWithoutServer() throws Exception {
		MainActivity activity = AppHost.launch().get();
		ShelfDriver.kioskLogin(activity, "acme", "acme2024");
		File folder = new File(AppParameters.JSON_FILES_PATH);
		// One file per web-service reply, the kiosk login's included, plus app_data for the secure
		// data.
		for (String name : Arrays.asList("fetchAppInfos", "evolutiveMenu", "fetchContent", "loginToKiosk", "fetchContent_ACME", "app_data")) {
			String raw = new String(Files.readAllBytes(new File(folder, name).toPath()));
			// A reply kept in clear would show a brace or a status key; the raw bytes must show
			// neither.
			assertFalse(name, raw.contains("{") || raw.contains("status"));
			// Each file must decrypt to valid JSON, else JSONException ends the test.
			new JSONObject(FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, name));
		}
		JSONObject secure = new JSONObject(FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, "app_data"));
		assertEquals("acme", secure.getString("corporateLogin"));

		// a new start with the server down: the catalogue and the kiosk login come from the device
		((GenericMagDataHolder) RuntimeEnvironment.getApplication()).onCreate();
		ActivityController<MainActivity> controller = AppHost.start();
		AppHost.server().stop();
		activity = controller.start().resume().visible().get();
		AppHost.waitForMainScreen(activity);
		// The four kept issues, newest first, as the shelf shows them.
		assertEquals(Arrays.asList("01/03/2024", "01/02/2024", "15/01/2024", "01/01/2024"), ShelfDriver.coverDates(activity));
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(300);
		activity.findViewById(R.id.kiosque_login_button).performClick();
		AppHost.idle(300);
		// The kiosk login dialog comes prefilled with the login kept in app_data.
		assertEquals("acme", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.email_edit_text)).getText().toString());
	}

	@Test
	public void localDataIsReadableOnlyOnItsDeviceAndClearTextOnlyWhenTheAppAllowsIt() throws Exception {
		AppHost.launch();
		Context app = RuntimeEnvironment.getApplication();
		String folder = AppParameters.JSON_FILES_PATH;
		// With the flag false, only encrypted content reads back.
		AppParameters.ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE = false;
		FileProxy.saveEncyptedDataInLocalFile(folder, "app_data", "{\"corporateLogin\":\"acme\"}");
		assertEquals("{\"corporateLogin\":\"acme\"}", FileProxy.readEncryptedDataFromLocalFile(folder, "app_data"));

		// Another ANDROID_ID makes the same file read as an empty string, so the encryption is
		// tied to the device id; the test's own id is put back right after.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		assertEquals("", FileProxy.readEncryptedDataFromLocalFile(folder, "app_data"));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AppHost.DEVICE_ID);

		// Written in clear, without going through FileProxy.
		Files.write(new File(folder, "previews").toPath(), "{\"previewsList\":[]}".getBytes());
		AppParameters.ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE = false;
		assertEquals("", FileProxy.readEncryptedDataFromLocalFile(folder, "previews"));
		AppParameters.ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE = true;
		assertEquals("{\"previewsList\":[]}", FileProxy.readEncryptedDataFromLocalFile(folder, "previews"));
		// and it is saved again, encrypted
		AppHost.idleUntil(() -> !new String(read(new File(folder, "previews"))).contains("{"), 5000);
		AppParameters.ACCEPT_CLEAR_TEXT_FROM_LOCAL_STORAGE = false;
		// Still readable with the flag false again, so the rewritten file is encrypted.
		assertEquals("{\"previewsList\":[]}", FileProxy.readEncryptedDataFromLocalFile(folder, "previews"));
	}

	@Test
	public void storedPreviewTimesAreReadBackWhenOneIssueLeftTheCatalogue() throws Exception {
		AppHost.launch();
		// ED000 is the issue that left the catalogue; its entry is still read back, which gives 2
		// entries.
		Files.write(new File(AppParameters.JSON_FILES_PATH, "previews").toPath(), ("{\"previewsList\":[{\"contentId\":\"ED000\",\"spentPreviewDuration\":4000},"
				+ "{\"contentId\":\"ED002\",\"spentPreviewDuration\":5000}]}").getBytes());
		assertEquals(2, PreviewManager.getPreviewManager().previewsList.size());
		// ED002's stored time means its preview session counts as already started.
		assertFalse(PreviewManager.getPreviewManager().previewSessionNotStartedYetForContentId("ED002"));
	}

	/**
	 * Returns an empty array instead of throwing, so it can be called from inside the wait
	 * condition above.
	 */
	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			return new byte[0];
		}
	}
}

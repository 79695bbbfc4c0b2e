/*
 * Tests moving files left in the V3 layout when the app starts. The tests build the old folder at
 * AppParameters.V3_OLD_FILE_PATH by hand: an issue container, its cover, a videos subfolder, a
 * description in shared preferences and a bookmarks database named after the folder. After the
 * start the folder must be gone, its files moved to the issue and cover folders, and the bookmarks
 * rewritten as encrypted JSON. The move runs only when the app parameter hasPrivateKiosk is 0.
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
public class V3MigrationJobsTest {

	@After
	public void stopServer() {
		AppHost.server().stop();
	}

	@Test
	public void anOldV3FolderIsMovedAtStartAndItsIssueShowsOpensAndKeepsItsBookmarks() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the migration runs in apps without a private kiosk
		AppHost.server().setAppParameter("hasPrivateKiosk", 0);
		File v3 = new File(AppParameters.V3_OLD_FILE_PATH);
		// mkdirs creates the V3 folder itself as well.
		new File(v3, "MH0312/videos").mkdirs();
		Files.write(new File(v3, "MH0312/videos/intro.txt").toPath(), "intro".getBytes());
		// Kept so the moved file can be compared with it byte for byte.
		byte[] document = fetch("FR002.mz");
		Files.write(new File(v3, "MH0312.mz").toPath(), document);
		Files.write(new File(v3, "MH0312.png").toPath(), fetch("FR002.png"));
		// The key is the content id followed by "_description"; its value is the label the shelf
		// then shows for the issue.
		app.getSharedPreferences(AppParameters.APP_ID, Context.MODE_PRIVATE).edit().putString("MH0312_description", "Mars 2012").commit();
		// The database is looked up under the folder's name in the app's database folder.
		File db = app.getDatabasePath(v3.getName());
		db.getParentFile().mkdirs();
		SQLiteDatabase v3db = SQLiteDatabase.openOrCreateDatabase(db, null);
		v3db.execSQL("CREATE TABLE FCCS_Favoris (PageNum INTEGER, Description TEXT, ContentID TEXT, Date INTEGER)");
		// Page 3 is inserted before page 1; the expected JSON lists page 1 first, which matches
		// both page order and Date order here.
		v3db.execSQL("INSERT INTO FCCS_Favoris VALUES (3, 'Page des sports', 'MH0312', 2)");
		v3db.execSQL("INSERT INTO FCCS_Favoris VALUES (1, 'Couverture', 'MH0312', 1)");
		v3db.close();

		MainActivity activity = AppHost.launch().get();
		// The move runs in the background, and the folder's removal marks its end; the test waits
		// for it up to 5 s.
		AppHost.idleUntil(() -> !v3.exists(), 5000);
		assertTrue(Arrays.equals(document, Files.readAllBytes(ShelfDriver.issueFile("MH0312.mz").toPath())));
		assertEquals("intro", new String(Files.readAllBytes(ShelfDriver.issueFile("MH0312/videos/intro.txt").toPath())));
		assertTrue(new File(AppParameters.COVERS_FILES_PATH, "MH0312.png").isFile());
		// Both sides are rebuilt by JSONObject before the comparison, so the layout of the
		// expected text does not matter.
		assertEquals(new JSONObject("{\"Public\":{\"MH0312\":[{\"label\":\"Couverture\",\"pageNumber\":1},"
				+ "{\"label\":\"Page des sports\",\"pageNumber\":3}]}}").toString(),
				new JSONObject(FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, "bookmarks")).toString());

		ShelfDriver.openMenu(activity, "Bibliothèque");
		assertEquals(Arrays.asList("Mars 2012"), ShelfDriver.coverDates(activity));
		assertTrue(ShelfDriver.covers(activity).get(0).getCoverImageView().getDrawable() instanceof BitmapDrawable);
		ShelfDriver.tapCover(activity, "Mars 2012");
		// Gives the shelf 3500 ms to start the reader after the tap.
		AppHost.idle(3500);
		Intent read = shadowOf(activity).getNextStartedActivity();
		assertEquals(FCReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("MH0312", read.getStringExtra("CONTENT_ID"));
		assertEquals("/Android/data/com.melvarex.marslhebdo/issues", read.getStringExtra("DOCROOTDIR"));
	}

	@Test
	public void v3FilesWaitInAppsWithAPrivateKioskAndACatalogueIssueKeepsItsCatalogueData() throws Exception {
		File v3 = new File(AppParameters.V3_OLD_FILE_PATH);
		v3.mkdirs();
		// Started here so that the file host answers the fetch below.
		AppHost.server();
		Files.write(new File(v3, "FR002.mz").toPath(), fetch("FR002.mz"));
		MainActivity activity = AppHost.launch().get();
		// hasPrivateKiosk is not set to 0 for this start, so the V3 file must stay where it is.
		AppHost.idle(500);
		assertTrue(new File(v3, "FR002.mz").isFile());
		assertFalse(ShelfDriver.issueFile("FR002.json").exists());

		AppHost.server().setAppParameter("hasPrivateKiosk", 0);
		// The restart picks up the changed parameter.
		activity = ShelfDriver.restart();
		AppHost.idleUntil(() -> !v3.exists(), 5000);
		// A catalogue issue gets its catalogue data written, encrypted, as FR002.json in the issue
		// folder.
		JSONObject issue = new JSONObject(FileProxy.readEncryptedDataFromLocalFile(AppParameters.ISSUE_FILES_PATH, "FR002.json"));
		assertEquals("Spécial été", issue.getString("contentName"));
		assertEquals("2023-07-01", issue.getString("publicationDate"));
		// no V3 database, no bookmarks
		assertFalse(new File(AppParameters.JSON_FILES_PATH, "bookmarks").exists());
		ShelfDriver.openMenu(activity, "Bibliothèque");
		assertEquals(Arrays.asList("01/07/2023"), ShelfDriver.coverDates(activity));
	}

	/**
	 * Reads a whole document from the test server's file host; try-with-resources closes the
	 * stream.
	 */
	private static byte[] fetch(String name) throws Exception {
		try (InputStream in = new URL("https://files.kiosk.example/" + name).openStream()) {
			return in.readAllBytes();
		}
	}
}

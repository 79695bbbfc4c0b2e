/*
 * Launches the main activity and checks the first screen. Every cover of the default category must
 * hold a bitmap and the expected dates must be among them, and the sliding menu must show each
 * catalogue entry. Both checks test containment, so extra covers or menu texts do not fail the
 * test.
 */
package com.melvarex.marslhebdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.controllers.MainFragment;
import com.melvarex.views.IssueViewCover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MainActivityTest {

	@Test
	public void startReachesTheMainScreenWithTheCataloguesMenuAndTheDefaultCategorysCovers() {
		MainActivity activity = AppHost.launch().get();

		List<IssueViewCover> covers = ShelfDriver.covers(activity);
		List<String> dates = new ArrayList<String>();
		for (IssueViewCover cover : covers) {
			// Each cover's image view must hold a BitmapDrawable, not merely some drawable.
			assertTrue(cover.getCoverImageView().getDrawable() instanceof BitmapDrawable);
			dates.add(((TextView) cover.findViewById(R.id.cover_description_text_view)).getText().toString());
		}
		assertTrue(dates.toString(), dates.containsAll(Arrays.asList("01/03/2024", "01/02/2024", "15/01/2024")));

		MainFragment.getSlidingMenu().showMenu();
		// Lets the menu finish opening before its texts are read.
		AppHost.idle(500);
		List<String> texts = AppHost.shownTexts(activity);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Éditions", "Hors-séries", "Gratuit", "Bibliothèque",
				"Abonnement", "Nos applications", "Le site", "Facebook", "Réglages", "Crédits")));
	}
}

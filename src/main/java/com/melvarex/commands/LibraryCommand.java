/*
 * Shows the library screen in the contents frame, either immediately or once the sliding menu has
 * closed, depending on orientation and the caller's wait flag. Unlike the entry-based commands, it
 * takes no menu entry and uses a fixed tag.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.LibraryScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.slidingmenu.lib.SlidingMenu;

public class LibraryCommand implements SlidingMenu.OnClosedListener {

	Context context;
	private SlidingMenu slidingMenu;

	public LibraryCommand(Context context) {
		this.context = context;
		slidingMenu = MainFragment.getSlidingMenu();

		if (slidingMenu != null) {
			slidingMenu.setOnClosedListener(this);
		}
	}

	private boolean contentIsAlreadyShown;

	public void executeAfterMenuClosed(boolean waitTillMenuClosed) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showContent();
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			} else {
				// When the menu is not showing, the wait flag is cleared so the screen is shown
				// now instead of being left to the closed callback.
				waitTillMenuClosed = false;
			}

			// gives control to the fallback
			if (!waitTillMenuClosed) {
				showContent();
				contentIsAlreadyShown = true;
			}
		}
	}

	// Failsafe
	@Override
	public void onClosed() {
		// Example: in portrait with the menu open and waitTillMenuClosed true, nothing is shown
		// until this callback runs; it then shows the screen and sets the flag so a later call
		// does nothing.
		if (!contentIsAlreadyShown) {
			showContent();
			contentIsAlreadyShown = true;
		}
	}

	private void showContent() {
		// A default unique tag for LibraryScreen
		String tag = "openLibrary";

		((Activity) context).getFragmentManager().beginTransaction()
				.replace(R.id.contents_frame, new LibraryScreenFragment(), tag)
				.commitAllowingStateLoss();
	}
}

/*
 * Shows the contents screen for one menu entry, timed against the shared sliding menu. In
 * landscape it replaces the contents frame at once. In portrait it closes the menu, then either
 * shows the screen right away or leaves that to the menu's closed callback. The
 * contentIsAlreadyShown flag stops the callback from adding the screen a second time after an
 * immediate show.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MagContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.MenuEntry;
import com.slidingmenu.lib.SlidingMenu;

public class ContentsCommand implements SlidingMenu.OnClosedListener{
	Context context;
	private SlidingMenu slidingMenu;
	private MenuEntry menuEntry;
	

	public ContentsCommand(Context context, MenuEntry menuEntry) {
		this.context=context;
		this.menuEntry = menuEntry;
		slidingMenu = MainFragment.getSlidingMenu();

		// Registers the failsafe listener
		if (slidingMenu != null) {
			slidingMenu.setOnClosedListener(this);
		}
	}
	
	private boolean contentIsAlreadyShown;
	public void executeAfterMenuClosed(boolean waitTillMenuClosed) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			showContent();
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			// slidingMenu is used here without a null check, so portrait calls need MainFragment
			// to have supplied a menu.
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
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
		if (!contentIsAlreadyShown) {
			showContent();
			contentIsAlreadyShown = true;
		}
	}

	/**
	 * The tag ends with entryAction, so each entry's screen has its own tag; the replace runs even
	 * if that tag is already attached.
	 */
	private void showContent() {
		// A unique tag per menu entry
		String tag = "menu_screen_fragment" + menuEntry.entryAction;

		((Activity) context).getFragmentManager().beginTransaction()
				.replace(R.id.contents_frame, new MagContentsScreenFragment(menuEntry.entryAction), tag)
				.commitAllowingStateLoss();
	}

}

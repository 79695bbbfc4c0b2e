package com.melvarex.commands;

import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MainFragment;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Command of a menu entry that shows its screen at once: in portrait the sliding menu is closed
 * first, then showContent runs.
 */
public abstract class MenuCommand {
	protected Context context;

	public MenuCommand(Context context) {
		this.context = context;
	}

	public abstract void showContent();

	public void execute() {
		SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& slidingMenu != null && slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		}
		showContent();
	}
}

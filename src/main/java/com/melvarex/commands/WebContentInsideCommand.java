/*
 * Opens a menu entry's URL in an in-app web fragment inside the main content frame. The tag
 * includes the URL, so the same link is not reloaded while it is showing, but a different link
 * replaces the current page.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.WebContentScreenFragment;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.MenuEntry;

public class WebContentInsideCommand extends MenuCommand {
    private MenuEntry menuEntry;

    public WebContentInsideCommand(Context context, MenuEntry menuEntry) {
        super(context);
        this.menuEntry = menuEntry;
    }

    @Override
    public void showContent() {
        String tag = "openWebViewInside" + menuEntry.urlToOpen;
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();

        if (fragmentManager.findFragmentByTag(tag) == null) {
            ((Activity)context).getFragmentManager().beginTransaction()
                    .replace(R.id.contents_frame, new WebContentScreenFragment(menuEntry), tag)
                    .commitAllowingStateLoss();
        }
    }
}

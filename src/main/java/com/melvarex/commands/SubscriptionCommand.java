/*
 * Shows the subscription screen and times the swap around the sliding menu, so that in portrait
 * the content changes once the menu has closed. The constructor registers the instance as the
 * menu's close listener. executeAfterMenuClosed then either shows the screen directly or closes
 * the menu and lets onClosed show it. contentIsAlreadyShown is the shared flag that stops a
 * portrait show from repeating when the close event arrives.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.MenuDrawerFragment;
import com.melvarex.controllers.SubscriptionScreenFragment;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.slidingmenu.lib.SlidingMenu;

public class SubscriptionCommand implements SlidingMenu.OnClosedListener {
    private SlidingMenu slidingMenu;
    private SubscriptionSection subscriptionSection;
    /**
     * Set after a portrait show, so the onClosed call that follows does nothing.
     */
    private boolean contentIsAlreadyShown;
    Context context;

    public enum SubscriptionSection {
        STORE,
        EDITOR
    }

    public SubscriptionCommand(Context context, SubscriptionSection subscriptionSection) {
        this.context = context;
        // May be null. In that case no close listener is set, and only the direct paths in
        // executeAfterMenuClosed can show the content.
        slidingMenu = MainFragment.getSlidingMenu();

        if (slidingMenu != null) {
            slidingMenu.setOnClosedListener(this);
        }

        this.subscriptionSection = subscriptionSection;
    }

    /**
     * Landscape shows at once; in portrait the menu is closed first, and with the wait flag set
     * the content appears in onClosed. Without an open menu there is no close to wait for.
     */
    public void executeAfterMenuClosed(boolean waitTillMenuClosed) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showContent();
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (slidingMenu != null && slidingMenu.isMenuShowing()) {
                slidingMenu.showContent();
            } else {
                waitTillMenuClosed = false;
            }

            if (!waitTillMenuClosed) {
                showContent();
                contentIsAlreadyShown = true;
            }
        }
    }

    public void onClosed() {
        if (!contentIsAlreadyShown) {
            showContent();
            contentIsAlreadyShown = true;
        }
    }

    private void showContent() {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // Marks the editor-subscription menu entry as selected. Both sections use this same entry
        // and differ only in the fragment tag.
        MenuDrawerFragment menuDrawerFragment = (MenuDrawerFragment) ((Activity)context).getFragmentManager().findFragmentById(R.id.menu_frame);
        menuDrawerFragment.setMenuEntrySelectedAtIndex(
                genericMagDataHolder.getIndexByMenuEntry(genericMagDataHolder.getMenuEntryByAction("openEditorSubscription")));
        String tag = subscriptionSection.name();
        ((Activity)context).getFragmentManager().beginTransaction()
                .replace(R.id.contents_frame, new SubscriptionScreenFragment(), tag)
                .commitAllowingStateLoss();
    }
}

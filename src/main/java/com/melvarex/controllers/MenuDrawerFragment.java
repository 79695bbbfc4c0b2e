/*
 * Fills the sliding drawer from the shared menu entries and turns choices into command objects
 * that open content, kiosques, the library, subscriptions, settings, credits or web pages.
 * fillMenuItems rebuilds the view rows and shownMenuEntries together, may leave out the
 * subscription entry, and on a fresh start opens a default entry. Because of that filter, view
 * rows and menuEntries positions can differ and are mapped through the entry objects. The login
 * button works through CorporateAccessManager: its callback refreshes issues in the background and
 * rebuilds the menu on connect, or strips kiosque entries on disconnect.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.commands.AssociatedApplicationsCommand;
import com.melvarex.commands.ContentsCommand;
import com.melvarex.commands.CorporateCommand;
import com.melvarex.commands.CreditsCommand;
import com.melvarex.commands.LibraryCommand;
import com.melvarex.commands.SettingsCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.commands.WebContentInsideCommand;
import com.melvarex.commands.WebContentOutsideCommand;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuEntry;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.views.MenuDrawerView;

import java.util.ArrayList;
import java.util.Iterator;

public class MenuDrawerFragment extends Fragment {

    private MenuDrawerView menuView;
    private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;
    private IssueAccessFacade issueAccessFacade;
    private CorporateAccessManager corporateAccessManager;
    /**
     * A menuEntries position, not a view row, of the last entry opened. It is written by
     * showMenuItemAtIndex, saved in onSaveInstanceState and read back from a saved bundle; nothing
     * here reopens it.
     */
    private int clickedMenuPosition;
    /** The entries the view shows, row by row (the subscription entry may be left out). */
    private final ArrayList<MenuEntry> shownMenuEntries = new ArrayList<MenuEntry>();

    private MenuDrawerView.MenuViewCallback menuViewCallback = new MenuDrawerView.MenuViewCallback() {
        @Override
        public void onMenuItemClicked(final int index) {
            // index is a view row, so the row's entry object is mapped back to its menuEntries
            // position before opening. With a hidden subscription entry at position 1, row 2 maps
            // to position 3. Clicks wait for the drawer to close before content shows.
            showMenuItemAtIndex(genericMagDataHolder.getIndexByMenuEntry(shownMenuEntries.get(index)), true);
        }

        @Override
        public void onCorporateLoginButtonClicked() {
            // A new manager is made on every press and replaces the earlier one. The stored
            // kiosque state decides whether this press logs out or logs in.
            corporateAccessManager = new CorporateAccessManager(getActivity());
            corporateAccessManager.setCorporateAccessManagerCallback(corporateAccessManagerCallback);

            if (secureDataHandler.isConnectedToKiosque()) {
                corporateAccessManager.disconnectFromCorporateAccount();
            } else {
                corporateAccessManager.connectToCorporateAccount();
            }
        }
    };

    private CorporateAccessManager.CorporateAccessManagerCallback corporateAccessManagerCallback = new CorporateAccessManager.CorporateAccessManagerCallback() {

        @Override
        public void onConnectedToCorporateAccount() {
            // The issue refresh runs on the thread pool executor rather than AsyncTask's serial
            // one. The view is touched only in onPostExecute, on the UI thread, where
            // fillMenuItems(null) rebuilds the list and opens the default entry for a connected
            // kiosque.
            AsyncTask<Void, Void, Void> getCorporateEditionsTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    issueAccessFacade.refreshIssuesOnDeviceMap();

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    menuView.showLogoutKiosque();
                    fillMenuItems(null);
                }
            };

            getCorporateEditionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDisconnecetedFromCorporateAccount() {
            // Kiosque entries are removed from the shared menuEntries list itself, so every user
            // of genericMagDataHolder sees them gone.
            removeKiosqueEntriesAndRefreshMenu();
            menuView.showLoginKiosque();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        menuView = (MenuDrawerView) inflater.inflate(
                R.layout.menu_drawer_layout, container, false);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // The login or logout control follows the stored kiosque state; with no connection and no
        // private kiosque, neither is called.
        if (secureDataHandler.isConnectedToKiosque()) {
            menuView.showLogoutKiosque();
        } else if (AppParameters.HAS_PRIVATE_KIOSQUE) {
            menuView.showLoginKiosque();
        }

        fillMenuItems(savedInstanceState);

        return menuView;
    }

    /**
     * Rebuilds the view rows and shownMenuEntries in the same order, so row i shows
     * shownMenuEntries.get(i). A null bundle, meaning a fresh start or a login change, opens an
     * entry; a saved bundle only restores clickedMenuPosition.
     */
    private void fillMenuItems(Bundle savedInstanceState) {
        menuView.clearMenuViewEntriesMap();
        shownMenuEntries.clear();

        boolean isSubscriptionMenuShown = AppParameters.SUBSCRIPTION_TYPE == AppParameters.SubscriptionType.EDITOR || !genericMagDataHolder.subscriptionsList.isEmpty();

        for (MenuEntry currentMenuEntry : genericMagDataHolder.menuEntries) {

            // Hide the subscription menu when the subscription type isn't EDITOR and there are no subscriptions.
            if (TextUtils.equals(currentMenuEntry.entryAction, "openEditorSubscription") && !isSubscriptionMenuShown) {
                continue;
            }
            menuView.addMenuViewEntry(currentMenuEntry.entryName, currentMenuEntry.getIconResId());
            shownMenuEntries.add(currentMenuEntry);
        }

        menuView.setMenuViewCallback(menuViewCallback);
        menuView.fillViewWithData();

        // Without saved state, show the default menu entry (or the first one).
        // With saved state, only the last clicked menu position is restored.
        if (savedInstanceState == null) {
            boolean isThereADefaultMenu = false;

            // Opens the first position whose action equals the startup default when not connected,
            // or the kiosque-connection default when connected, without waiting for the drawer.
            // The flag is reassigned on each pass, so it is true after the loop only if a break
            // occurred.
            for (int i = 0; i < genericMagDataHolder.menuEntries.size(); i++) {
                boolean defaultMenuSpecifiedOnStartup = !secureDataHandler.isConnectedToKiosque() && TextUtils.equals(genericMagDataHolder.menuEntries.get(i).entryAction, AppParameters.DEFAULT_MENU_ON_STARTUP);

                isThereADefaultMenu = defaultMenuSpecifiedOnStartup || (secureDataHandler.isConnectedToKiosque() && TextUtils.equals(genericMagDataHolder.menuEntries.get(i).entryAction, AppParameters.DEFAULT_MENU_ON_KIOSQUE_CONNECTION));

                if (isThereADefaultMenu) {
                    showMenuItemAtIndex(i, false);
                    setMenuEntrySelectedAtIndex(i);
                    break;
                }
            }
            // With no match position 0 is opened, so menuEntries must hold at least one entry or
            // get(0) throws.
            if (!isThereADefaultMenu) {
                showMenuItemAtIndex(0, false);
                setMenuEntrySelectedAtIndex(0);
            }
        } else {
            clickedMenuPosition = savedInstanceState.getInt("clickedMenuPosition", 0);
        }

        if (AppParameters.HAS_PRIVATE_KIOSQUE) {
            menuView.showKiosqueLoginButton();
        }

    }

    /**
     * index is a menuEntries position. Categories and kiosque entries honour the wait flag and
     * record their action as currentlySelectedMenuAction. Library and subscription always wait for
     * the drawer, the other actions run at once, and an unmatched action only records the
     * position.
     */
    private void showMenuItemAtIndex(final int index, boolean waitTillMenuClosedToShowContent) {
        clickedMenuPosition = index;
        MenuEntry selectedMenuEntry = genericMagDataHolder.menuEntries.get(index);
        if (selectedMenuEntry.isACategory) {
            ContentsCommand contentsCommand = new ContentsCommand(menuView.getContext(), selectedMenuEntry);
            contentsCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
            genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
        } else if (selectedMenuEntry.isAKiosque) {
            CorporateCommand corporateCommand = new CorporateCommand(menuView.getContext(), selectedMenuEntry);
            corporateCommand.executeAfterMenuCloded(waitTillMenuClosedToShowContent);
            genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openLibrary")) {
            LibraryCommand libraryCommand = new LibraryCommand(menuView.getContext());
            libraryCommand.executeAfterMenuClosed(true);
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openEditorSubscription")) {
            SubscriptionCommand subscriptionCommand = new SubscriptionCommand(menuView.getContext(), SubscriptionCommand.SubscriptionSection.STORE);
            subscriptionCommand.executeAfterMenuClosed(true);
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openAssociatedApps")) {
            AssociatedApplicationsCommand associatedApplicationsCommand = new AssociatedApplicationsCommand(menuView.getContext());
            associatedApplicationsCommand.execute();
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openSettings")) {
            SettingsCommand settingsCommand = new SettingsCommand(menuView.getContext());
            settingsCommand.execute();
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openCredits")) {
            CreditsCommand creditsCommand = new CreditsCommand(menuView.getContext());
            creditsCommand.execute();
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openWebViewInside")) {
            WebContentInsideCommand webContentInsideCommand = new WebContentInsideCommand(getActivity(), selectedMenuEntry);
            webContentInsideCommand.execute();
        } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openWebViewOutside")) {
            WebContentOutsideCommand webContentOutsideCommand = new WebContentOutsideCommand(getActivity(), selectedMenuEntry);
            webContentOutsideCommand.execute();
        }
    }

    /**
     * Converts a menuEntries position to a view row through the entry object; a negative index
     * sends -1. An entry missing from shownMenuEntries also yields -1 from indexOf. If the entry
     * at position 1 is hidden, position 3 selects row 2.
     */
    public void setMenuEntrySelectedAtIndex(int menuEntryIndex) {
        menuView.setMenuItemSelectedAtIndex(menuEntryIndex < 0 ? -1 : shownMenuEntries.indexOf(genericMagDataHolder.menuEntries.get(menuEntryIndex)));
    }

    /**
     * The iterator's own remove lets entries be dropped while walking the list without a
     * ConcurrentModificationException.
     */
    private void removeKiosqueEntriesAndRefreshMenu() {
        Iterator<MenuEntry> iterator = genericMagDataHolder.menuEntries.iterator();

        while (iterator.hasNext()) {
            if (iterator.next().isAKiosque) {
                iterator.remove();
            }
        }

        fillMenuItems(null);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a menuEntries position, which fillMenuItems reads back whenever it gets a
        // non-null bundle.
        outState.putInt("clickedMenuPosition", clickedMenuPosition);
    }
}

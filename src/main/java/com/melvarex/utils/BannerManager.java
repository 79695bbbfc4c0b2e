/*
 * Opens the menu entry whose action matches a given name. It builds and runs the command that fits
 * the entry's kind or action, then marks that entry as selected in the menu drawer held in
 * R.id.menu_frame. Entries and the currently selected action live in the shared
 * GenericMagDataHolder.
 */
package com.melvarex.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melvarex.commands.AssociatedApplicationsCommand;
import com.melvarex.commands.ContentsCommand;
import com.melvarex.commands.CorporateCommand;
import com.melvarex.commands.CreditsCommand;
import com.melvarex.commands.LibraryCommand;
import com.melvarex.commands.SettingsCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.controllers.MenuDrawerFragment;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.MenuEntry;

public class BannerManager {
	
	/**
	 * Does nothing when no entry matches. context must be an Activity, since it is cast to reach
	 * the fragment manager, and option must be non-null for openEditorSubscription. The wait flag
	 * reaches only the category, kiosque and library commands; subscriptions always pass false,
	 * and the last three actions run at once through execute.
	 */
	public static void showMenuItemWithActionName(Context context, String actionName, boolean waitTillMenuClosedToShowContent, String option){
		GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		MenuEntry selectedMenuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(actionName);
		if (null != selectedMenuEntry) {
            if (selectedMenuEntry.isACategory) {
			    ContentsCommand commandTemplate = new ContentsCommand(context,selectedMenuEntry);
                commandTemplate.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
                // Only categories update currentlySelectedMenuAction; the other branches leave the
                // earlier value in place.
                genericMagDataHolder.currentlySelectedMenuAction = selectedMenuEntry.entryAction;
            } else if(selectedMenuEntry.isAKiosque){
                CorporateCommand corporateCommand = new CorporateCommand(context,selectedMenuEntry);
                corporateCommand.executeAfterMenuCloded(waitTillMenuClosedToShowContent);
            } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openLibrary")){
				LibraryCommand libraryCommand = new LibraryCommand(context);
                libraryCommand.executeAfterMenuClosed(waitTillMenuClosedToShowContent);
			} else if (TextUtils.equals(selectedMenuEntry.entryAction, "openEditorSubscription")){
                // Any option other than "editor" opens the store section.
                if(option.equals("editor")){
                    SubscriptionCommand subscriptionCommand = new SubscriptionCommand(context, SubscriptionCommand.SubscriptionSection.EDITOR);
                    subscriptionCommand.executeAfterMenuClosed(false);
                } else {
                    SubscriptionCommand subscriptionCommand = new SubscriptionCommand(context, SubscriptionCommand.SubscriptionSection.STORE);
                    subscriptionCommand.executeAfterMenuClosed(false);
                }
            } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openAssociatedApps")){
                AssociatedApplicationsCommand associatedApplicationsCommand = new AssociatedApplicationsCommand(context);
                associatedApplicationsCommand.execute();
            } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openSettings")){
                SettingsCommand settingsCommand = new SettingsCommand(context);
                settingsCommand.execute();
            } else if (TextUtils.equals(selectedMenuEntry.entryAction, "openCredits")){
                CreditsCommand creditsCommand = new CreditsCommand(context);
                creditsCommand.execute();
            }
			// Runs for every entry that was found, including one whose action matched no branch,
			// so the drawer highlights the entry even when no command ran.
			MenuDrawerFragment menuDrawerFragment = (MenuDrawerFragment) ((Activity) context).getFragmentManager().findFragmentById(R.id.menu_frame); 
			menuDrawerFragment.setMenuEntrySelectedAtIndex(genericMagDataHolder.getIndexByMenuEntry(selectedMenuEntry));
		}
	}
}

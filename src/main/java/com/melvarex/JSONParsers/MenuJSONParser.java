/*
 * Builds the shared menu from the contents array of a menu JSON object and records the startup and
 * kiosk-connection default menus in AppParameters. Each element becomes a MenuEntry, and when its
 * openMode names a category or a kiosk, it is cut down to the text after the colon. Kiosk entries
 * are gathered separately and inserted ahead of the existing menu in parse order, while other
 * entries are appended. The shared list is not cleared here, so a second call adds only entries
 * that are not already present.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.MenuDrawerSelectors;
import com.melvarex.model.MenuEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuJSONParser 
{
	public static void parseJson(JSONObject pMenuObject)
	{
		try 
		{
			// This list holds kiosk entries until the loop ends, so they can be inserted as one
			// block at index 0.
			ArrayList<MenuEntry> corporateMenuEntries = new ArrayList<MenuEntry>();
			
			GenericMagDataHolder sharedMagDataHolder = GenericMagDataHolder.getSharedInstance();
			JSONArray menuEntriesArray = pMenuObject.getJSONArray("contents");
			
			for(int currentMenuEntryIndex = 0; currentMenuEntryIndex < menuEntriesArray.length(); currentMenuEntryIndex++)
			{
				MenuEntry currentMenuEntry = new MenuEntry();
				
				JSONObject currentMenuEntryObject = menuEntriesArray.getJSONObject(currentMenuEntryIndex);
				
				// The name and openMode keys are required. A missing one throws and abandons the
				// rest of the menu, including the default-menu keys below.
				currentMenuEntry.entryName = currentMenuEntryObject.getString("name");
				currentMenuEntry.entryAction= currentMenuEntryObject.getString("openMode");
				if(currentMenuEntryObject.has("isALaUne"))
				{
					currentMenuEntry.isALaUneMenu = (currentMenuEntryObject.getInt("isALaUne") == 1);
				}
				else
				{
					currentMenuEntry.isALaUneMenu = false;
				}
				if(currentMenuEntryObject.has("url"))
				{
					currentMenuEntry.urlToOpen = currentMenuEntryObject.getString("url");
				}
				// split(":")[1] keeps only the second segment, so openContentByCategory:news
				// becomes news. A value without a colon throws ArrayIndexOutOfBoundsException,
				// which is not a JSONException and so is not caught below.
				if(currentMenuEntry.entryAction.contains("openContentByCategory"))
				{
					currentMenuEntry.entryAction = currentMenuEntry.entryAction.split(":")[1];
					currentMenuEntry.isACategory = true;
				}
				// This test runs on the action after any category rewrite above; for example,
				// openKioskByName:corp becomes corp and sets isAKiosque.
				if(currentMenuEntry.entryAction.contains("openKioskByName"))
				{
					currentMenuEntry.entryAction = currentMenuEntry.entryAction.split(":")[1];
					currentMenuEntry.isAKiosque = true;
				}
				if(currentMenuEntryObject.has("icon"))
				{
					assignIconToMenu(currentMenuEntry, currentMenuEntryObject);
				}
				if(currentMenuEntry.isAKiosque)
				{
					// Duplicates are detected by MenuEntry.contains, so the result depends on its
					// equals definition. Entries already in the shared list are not added again.
					if(!corporateMenuEntries.contains(currentMenuEntry)
							&& !sharedMagDataHolder.menuEntries.contains(currentMenuEntry))
					{
						corporateMenuEntries.add(currentMenuEntry);
					}
				}
				else if(!sharedMagDataHolder.menuEntries.contains(currentMenuEntry))
				{
					// Non-kiosk entries are appended at the end in feed order, and any entry
					// already present is skipped.
					sharedMagDataHolder.menuEntries.add(currentMenuEntry);
				}
				
			}//-end of for loop to read one MenuEntry
			
			// corporate menu are added at the begining of the menu
			sharedMagDataHolder.menuEntries.addAll(0, corporateMenuEntries);
			
			
			// Both default values use the same colon form as openMode and store only the part
			// after the colon, so openContentByCategory:news stores news. A value without a colon
			// throws ArrayIndexOutOfBoundsException.
			if(pMenuObject.has("defaultMenuOnKiosqueConnection"))
			{
				AppParameters.DEFAULT_MENU_ON_KIOSQUE_CONNECTION = pMenuObject.getString("defaultMenuOnKiosqueConnection").split(":")[1];
			}
			if(pMenuObject.has("defaultMenuOnStart"))
			{
				AppParameters.DEFAULT_MENU_ON_STARTUP = pMenuObject.getString("defaultMenuOnStart").split(":")[1];
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Stores the raw icon file name, then maps known names to MenuDrawerSelectors constants. An
	 * unrecognised name keeps entryIcon but never calls setIconResourceId, so the entry keeps
	 * whatever resource id it already had. The caller invokes this only after checking that the
	 * icon key exists.
	 */
	private static  void assignIconToMenu(MenuEntry pCurrentMenuEntry, JSONObject pCurrentMenuEntryObject) throws JSONException
	{
		pCurrentMenuEntry.entryIcon = pCurrentMenuEntryObject.getString("icon");
		
		if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "editions.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.EDITIONS);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "free.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.FREE_EDITIONS);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "hs.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.HORS_SERIE);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "bibliotheque.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.LIBRARY);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "editorSubscription.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.SUBSCRIPTION);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "associatedApps.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.APPLICATIONS);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "settings.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.SETTINGS);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "credits.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.ABOUT);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "web_menu.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.WEB_MENU);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "check.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.CHECK);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "private.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.PRIVACY);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "facebook.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.FACEBOOK);
		}
		else if(TextUtils.equals(pCurrentMenuEntry.entryIcon, "twitter.png"))
		{
			pCurrentMenuEntry.setIconResourceId(MenuDrawerSelectors.TWITTER);
		}
	}
}

/*
 * Holds app-wide shared state as a singleton whose instance is stored when the onCreate callback
 * runs. That callback loads generic_properties.xml from the assets, copies selected keys into
 * static AppParameters fields and derives storage paths under the package's folder in external
 * storage. It also creates empty menu, subscription and associated-application lists, fetches the
 * analytics manager and starts DownloadService. The lookup helpers then search menuEntries, which
 * other code fills. The billing manager comes from outside through its setter and is destroyed on
 * termination.
 */
package com.melvarex.marslhebdo;

import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.atinternet.tracker.ATInternet;
import com.melvarex.billing.BillingManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GoogleAnalyticsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;

public class GenericMagDataHolder extends ATInternet {

	private static GenericMagDataHolder genericMagDataHolder;	
	
	/**
	 * Informations about associtated application saved for a session.
	 */
	public List<AssociatedApplication> associatedApplicationsList;
	
	// Menu entries
	public List<MenuEntry> menuEntries;
	public String currentlySelectedMenuAction;

	public List<StoreSubscription> subscriptionsList;
	public static Properties genericProperties;
	
	private GoogleAnalyticsManager googleAnalyticsManager;
	
	// Billing Manager
	private BillingManager billingManager;

	/**
	 * Returns the instance stored by onCreate; if none is stored yet it creates one directly,
	 * whose lists and managers stay null because only onCreate runs initGenericMagModel.
	 */
	public static synchronized GenericMagDataHolder getSharedInstance() {
		if(genericMagDataHolder == null) {
			genericMagDataHolder = new GenericMagDataHolder();
		}

		return genericMagDataHolder;
	}

	private void initGenericMagModel() {
		genericProperties = new Properties();
		// A loading error is only printed; the properties then stay empty and each getProperty
		// below returns null.
		try {
			InputStream is = getAssets().open("generic_properties.xml");
			genericProperties.loadFromXML(is);
			is.close();
		} catch (InvalidPropertiesFormatException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		AppParameters.APP_ID = genericProperties.getProperty("AppID");
		// The flag is the inverse of IsDeveloperIdentity; a missing key parses as false, so the
		// identity counts as hidden.
		AppParameters.IS_DEVELOPER_IDENTITY_HIDDEN = !Boolean.parseBoolean(genericProperties.getProperty("IsDeveloperIdentity"));
		AppParameters.BASE_64_ENCODED_PUBLIC_KEY = genericProperties.getProperty("Base64EncodedPublicKey");
		
		// For a package named p this gives <external storage>/Android/data/p, and issues then go
		// to that path plus /issues.
		String prefPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getApplicationContext().getPackageName();
		
		AppParameters.ISSUE_FILES_PATH = prefPath + "/issues";
		AppParameters.JSON_FILES_PATH   = prefPath + "/.json";
		AppParameters.COVERS_FILES_PATH = prefPath + "/coversCache/";
		AppParameters.V3_OLD_FILE_PATH = prefPath + File.separatorChar + genericProperties.getProperty("V3Folder") + File.separatorChar;
		
		menuEntries = new ArrayList<MenuEntry>();
		subscriptionsList = new ArrayList<StoreSubscription>();
		googleAnalyticsManager = GoogleAnalyticsManager.getGoogleAnalyticsManagerSingleton(this);
		associatedApplicationsList = new ArrayList<AssociatedApplication>();
		
		// Start the downloder service
		Intent serviceIntent = new Intent(this.getApplicationContext(), DownloadService.class);
		startService(serviceIntent);
	}
	
	public GoogleAnalyticsManager getGoogleAnalyticsManager() {
		return googleAnalyticsManager;
	}
	
	/**
	 * Linear search returning the first entry whose action matches, or null; TextUtils.equals
	 * treats two null strings as equal.
	 */
	public MenuEntry getMenuEntryByAction(String action) {
		MenuEntry returnedEntry = null;
		for(MenuEntry currentEntry:menuEntries) {
			if(TextUtils.equals(currentEntry.entryAction, action)) {
				returnedEntry = currentEntry;
				break;
			}
		}	
		return returnedEntry;
	}
	
	/**
	 * Checks each issue before its supplement, in menu order, and returns the first match or null;
	 * the outer check ends the search once the inner loop has found one.
	 */
	public Issue getIssueByContentId(String contentId) {
		Issue returnedIssue = null;
		for(MenuEntry currentMenuEntry:menuEntries) {
			for(Issue currentIssue:currentMenuEntry.getIssuesArrayList()) {
				if(TextUtils.equals(currentIssue.contentId, contentId)) {
					returnedIssue = currentIssue;
					break;
				} else if(currentIssue.supplement != null && TextUtils.equals(currentIssue.supplement.contentId, contentId)) {
					returnedIssue = currentIssue.supplement;
					break;
				}
			}
			if(returnedIssue != null) {
				break;
			}
		}	
		return returnedIssue;
	}


	/**
	 * Matches by reference identity rather than equals; returns -1 if the entry is not in the
	 * list.
	 */
	public int getIndexByMenuEntry( MenuEntry menuEntry ) {
		int returnedIndex = -1;
		for( int i = 0; i<menuEntries.size(); i++ ) {
			if(menuEntry == menuEntries.get(i)) {
				returnedIndex = i;
				break;
			}
		}
		return returnedIndex;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Stored before initialisation so getSharedInstance hands back this instance instead of
		// creating another.
		genericMagDataHolder = this;
		genericMagDataHolder.initGenericMagModel();
	}
	
	
	@Override
	public void onTerminate() {
		// billingManager is only set through setBillingManager, so it must have been supplied
		// before termination.
		billingManager.destroyBillingManager();
		super.onTerminate();
	}
	
	public BillingManager getBillingManager() {
		return billingManager;
	}
	
	public void setBillingManager(BillingManager billingManager) {
		this.billingManager = billingManager;
	}
}

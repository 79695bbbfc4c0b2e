/*
 * Lists related apps fetched from a web service and opens or installs the one the user taps.
 * onCreateView inflates the grid, starts the request, titles the screen from its menu entry and
 * sends the visit statistics. The response callback parses the JSON into the shared
 * GenericMagDataHolder list and fills the grid from it. Taps are resolved by position against that
 * same shared list, so the grid order must follow the list order.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.JSONParsers.AssociatedApplicationsJSONParser;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.ApplicationsView;

import org.json.JSONObject;

public class ApplicationsScreenFragment extends ContentBaseFragment{
	private ApplicationsView applicationsView;	
	/**
	 * Assigned in onCreateView before the request starts, so both callbacks can rely on it.
	 */
	private GenericMagDataHolder genericMagDataHolder;
    private StatisticManager statisticManager;
	private GoogleAnalyticsManager googleAnalyticsManager;

    WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
            // The parser writes into the shared holder instead of returning a list. The loop then
            // reads back whatever the holder's list contains, one grid cell per entry.
            AssociatedApplicationsJSONParser.parseJson(responseJsonObject);
            for (AssociatedApplication associatedApplication : genericMagDataHolder.associatedApplicationsList) {
                applicationsView.addApplicationViewAdapterToList(
                        associatedApplication.label, associatedApplication.description, associatedApplication.iconURL);
            }

            // Cells are collected first and then laid out in one pass.
            applicationsView.fillGridWithApplicationViewAdapters();
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
            // A failed load shows only a toast and leaves the grid empty; none once the user has
            // left the screen.
            if (isAdded()) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.failed_to_load_associated_apps), Toast.LENGTH_LONG).show();
            }
        }
    };

	ApplicationsView.ApplicationsViewCallback applicationsViewCallback = new ApplicationsView.ApplicationsViewCallback() {
		public void onAssociatedApplicationClicked(int position) {
			// position indexes the shared list, which lines up with the grid because the grid was
			// filled from it in order.
			AssociatedApplication associatedApplication = genericMagDataHolder.associatedApplicationsList.get(position);
			// A null result means no launchable app with that package name is installed.
			Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(associatedApplication.packageName);
			// This event is sent in both cases; only the statistic tag below differs between
			// opening and downloading.
			googleAnalyticsManager.sendEvent("Navigation", "Associate Applications", associatedApplication.label);
			if (intent != null) {
				// We found the activity now start the activity
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
																	    .flurryMessage("associateApplication")
																	    .xityMessage("application::appName::ouverture_application")
																	    .bundleId(associatedApplication.packageName)
																	    .appName(associatedApplication.label)
																	    .xitiType(StatisticConstants.XitiType.navigation)
																	    .xityLevel2(5)
																	    .build());
			} else {
				// Not installed: open the store page instead
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(associatedApplication.linkInStore));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// NEW_DOCUMENT opens the store page as a separate document task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

				statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
																		.flurryMessage("downloadApplication")
																	    .xityMessage("application::appName::lancement_application")
																	    .bundleId(associatedApplication.packageName)
																	    .appName(associatedApplication.label)
																	    .xitiType(StatisticConstants.XitiType.navigation)
																	    .xityLevel2(5)
																	    .build());
			}

			// Both branches leave a non-null intent, so startActivity gets either the app itself
			// or its store page.
			startActivity(intent); 
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		applicationsView = (ApplicationsView) inflater.inflate(R.layout.applications_list_layout, container, false);			
		applicationsView.setApplicationsViewCallback(applicationsViewCallback);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		// The request starts before the title and statistics are set; the grid is filled only in
		// the response callback.
		getAssociatedApplicationsFromWebservice();

		// The title comes from the menu entry with the associated-apps action, so renaming that
		// entry renames the screen.
		MenuEntry menuEntry = genericMagDataHolder.getMenuEntryByAction("openAssociatedApps");
		applicationsView.setViewTitle(menuEntry.entryName);
		applicationsView.setShareButtonCallback(shareButtonCallback);

        statisticManager = StatisticManager.getStatisticManagerSingelton();
        statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                                                            .flurryMessage("associateApplications")
                                                            .xityMessage("accueil_applications")
                                                            .xitiType(StatisticConstants.XitiType.navigation)
                                                            .xityLevel2(5)
                                                            .build());
		googleAnalyticsManager = genericMagDataHolder.getGoogleAnalyticsManager();
		googleAnalyticsManager.sendScreenNameTag("Associate Applications");
		return applicationsView;
	}

	private void getAssociatedApplicationsFromWebservice() {
		// The builder asks the proxy to keep a local copy of the response. The callback above
		// handles both the result and any error.
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder("https://api.magazine-service.example/v1.1/getAssociatedApplications")
                                                        .responseIsToBeSavedLocally(true)
                                                        .responseCallback(webserviceProxyCallback).build();
		webserviceProxy.callWebservice();
	}
}

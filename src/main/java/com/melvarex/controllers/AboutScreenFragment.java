/*
 * Builds the about screen from its layout, wires the inherited share action, and hides the
 * developer details when the app-wide flag asks for it. Each time the view is created it sends a
 * credits navigation statistic and a screen-name tag, so re-creating the view records another
 * visit.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.AboutView;

public class AboutScreenFragment extends ContentBaseFragment{
	private AboutView aboutView;	

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		aboutView = (AboutView) inflater.inflate(R.layout.about_layout, container, false);
		aboutView.setShareButtonCallback(shareButtonCallback);

		// The flag is read each time the view is created; when it is set, the identity section is
		// removed from the inflated view.
		if(AppParameters.IS_DEVELOPER_IDENTITY_HIDDEN){
		    aboutView.hideDeveloperIdentityInformation();
		}

		StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
																        .flurryMessage("credits")
																        .xityMessage("accueil_apropos")
																        .xitiType(StatisticConstants.XitiType.navigation)
																        .xityLevel2(7)
																        .build());
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("Credits");
		return aboutView;
	}
}

/*
 * Shows a splash-time interstitial ad, either a Smart AdServer interstitial when useSAS() was
 * called or the FCAdFragment base ad view, and then moves the app on to its main screen. The SAS
 * close and load-failure events and the FC ad click and end all go through flipToContentView. That
 * method first moves leftover V3 issue files to local storage, if any remain, and only afterwards
 * puts a MainFragment into main_frame. setInterstitialName stores the StatisticManager that
 * onFCAdClick later uses, so it has to be called before a click can be handled.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.fcad.FCAdFragment;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.V3MigrationManager;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

public class InterstitialFragment extends FCAdFragment implements FCAdViewListener {

	private StatisticManager statisticManager;
	private String interstitialName = null;
	/**
	 * The choice between the two ad sources is made in onCreateView, so useSAS() only takes effect
	 * if it is called before the view is created.
	 */
	private boolean useSAS = false;

	public InterstitialFragment() {
	}

	public InterstitialFragment(FCAdObject adObject) {
		super(adObject);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View ret = null;
		
		if(useSAS)
		{
			ret = launchSAS();
		}
		else
		{
			setFCAdViewListener(this);
	
			ret = super.onCreateView(inflater, container, savedInstanceState);
		}
		
		return ret;
	}
	
	public void setInterstitialName(String p_interstitialName)
	{
		this.interstitialName = p_interstitialName;
		this.statisticManager = StatisticManager.getStatisticManagerSingelton();
		this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI).xityMessage("interstitiel::campainName::affichage_interstitiel").xitiType(StatisticConstants.XitiType.navigation).campaignName(this.interstitialName).xityLevel2(9).build());		
	}
	
	private void flipToContentView()
	{
	    V3MigrationManager v3MigrationManager = new V3MigrationManager();
	    v3MigrationManager.setV3MigrationCallback(v3MigrationCallback);
	    
	    // When files remain, the switch waits for the migration callback; otherwise it happens at
	    // once. Both paths end in the same method.
	    if (v3MigrationManager.areV3IssuesFilesStillInStorage()){
	    	v3MigrationManager.moveV3IssuesToLocalStorage();
	    } else {
	    	this.changeSplashScreenFragmentByMainFragment();
	    }
	}
	
    V3MigrationManager.V3MigrationCallback v3MigrationCallback = new V3MigrationManager.V3MigrationCallback() {
		
		@Override
		public void onMigratingFilesFinished() {
			InterstitialFragment.this.changeSplashScreenFragmentByMainFragment();
		}
	};
	
	private void changeSplashScreenFragmentByMainFragment() {
		String TAG = "main_screen_fragment";

		// This can run from a late ad or migration callback. The isAdded check keeps getActivity()
		// from being used once the fragment is detached.
		if (this.isAdded()) {
			FragmentManager fragmentManager = this.getActivity().getFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(TAG);

			// An existing fragment under the tag is left in place, so repeated exits such as a
			// click followed by the ad end do not stack MainFragments. commitAllowingStateLoss
			// lets the replacement go through even after the activity state has been saved.
			if (fragment == null) {
				fragment = new MainFragment();

				fragmentManager.beginTransaction().replace(R.id.main_frame, fragment, TAG).commitAllowingStateLoss();
			}
		}
	}

	public void useSAS()
	{
		this.useSAS = true;
	}
	
	private SASInterstitialView launchSAS()
	{
		SASInterstitialView interstitialSASView = new SASInterstitialView(getActivity());

		SASRotatingImageLoader loader = new SASRotatingImageLoader(getActivity());
		loader.setBackgroundColor(Color.BLACK);
		interstitialSASView.setLoaderView(loader);
		
		interstitialSASView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
			public void onStateChanged(SASAdView.StateChangeEvent changeEvent) {
				switch (changeEvent.getType()) {
					// ad view closed
					case 2:
						flipToContentView();
						break;
				}

			}
		});
		
		SASAdView.AdResponseHandler interstitialSASResponseHandler = new SASAdView.AdResponseHandler() {

			@Override
			public void adLoadingFailed(Exception e) {
				flipToContentView();
			}

			@Override
			public void adLoadingCompleted(SASAdElement adElement) {

			}
		};
		
		// The site and format ids are parsed with Integer.valueOf, which throws
		// NumberFormatException for a non-numeric parameter. A load failure still reaches the main
		// screen through adLoadingFailed.
		interstitialSASView.loadAd(Integer.valueOf(AppParameters.SAS_SITE_ID_ANDROID), AppParameters.SAS_PAGE_ID_ANDROID, Integer.valueOf(AppParameters.SAS_FORMAT_ID_ANDROID), true, "", interstitialSASResponseHandler);
		
		return interstitialSASView;
	}

	@Override
	public void onFCAdClick(String url) {
		// The ad URL opens in whatever activity handles ACTION_VIEW. Two click statistics are then
		// sent, and the fragment moves on to the main screen.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
		this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).flurryMessage("clickInterstitiel")
				.xityMessage("interstitiel::campainName::clic_interstitiel")
				.xitiType(StatisticConstants.XitiType.navigation)
				.campaignName(this.interstitialName)
				.xityLevel2(9)
				.build());
		
		//ON CLICK
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendEvent("Navigation", "Interstitial Click", this.interstitialName);
		
		this.flipToContentView();
	}

	@Override
	public void onFCAdEnd() {
		this.flipToContentView();
	}
}

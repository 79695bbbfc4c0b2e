/*
 * Builds the subscription screen, which holds a store section and an editor section, each run by
 * its own controller. On creation it restores the pending store selection, picks which section to
 * show from the app's subscription type, the store list and the fragment tag, fills both lists,
 * and sends screen tags. The two section buttons share one click listener that switches sections.
 * On save, it writes the store controller's selected index under the same key that creation reads
 * back.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.commands.SubscriptionCommand.SubscriptionSection;
import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AppParameters.SubscriptionType;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag.StatisticTagBuilder;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.SubscriptionView;

public class SubscriptionScreenFragment extends ContentBaseFragment {
	
	private SubscriptionView subscriptionView;
	private StoreSubscriptionViewController storeSubscriptionViewController;
	private EditorSubscriptionViewController editorSubscriptionViewController;
	private GenericMagDataHolder genericMagDataHolder;
	private StatisticManager statisticManager;
	private SubscriptionSection subscriptionSection;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		statisticManager = StatisticManager.getStatisticManagerSingelton();
		
		subscriptionView = (SubscriptionView) inflater.inflate(R.layout.subscription_layout, container, false);
		
		// Both buttons share one listener, which tells them apart by their view tags.
		subscriptionView.getStoreSubscriptionButton().setOnClickListener(onSectionsButtonsClickListener);
		subscriptionView.getEditorSubscriptionButton().setOnClickListener(onSectionsButtonsClickListener);
		
		storeSubscriptionViewController = new StoreSubscriptionViewController(subscriptionView.storeSubscriptionView);
		
		if(savedInstanceState != null) {
			// If the key is missing, the default of -1 means no store subscription is selected.
			int selectedStoreSubscriptionIndex = savedInstanceState.getInt("selectedStoreSubscriptionIndex", -1);
			// This must happen before the store controller fills its list, because the fill
			// reselects the subscription from this index.
			storeSubscriptionViewController.setSelectedSubscriptionIndex(selectedStoreSubscriptionIndex);
		}
		
		editorSubscriptionViewController = new EditorSubscriptionViewController(subscriptionView.editorSubscriptionView);

		// The fragment tag must be the exact name of a SubscriptionSection constant; any other tag
		// makes valueOf throw IllegalArgumentException, and a null tag throws
		// NullPointerException.
		subscriptionSection = SubscriptionCommand.SubscriptionSection.valueOf(getTag());
		
		determineWhichSubscriptionViewToShow();
		
		storeSubscriptionViewController.fillViewAdapterWithData();
		editorSubscriptionViewController.fillViewAdapterWithData();
		
		// The title comes from the menu entry whose action is "openEditorSubscription", even when
		// the store section is shown.
		MenuEntry menuEntry = genericMagDataHolder.getMenuEntryByAction("openEditorSubscription");
		subscriptionView.setViewTitle(menuEntry.entryName);
		subscriptionView.setShareButtonCallback(shareButtonCallback);

		statisticManager.sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("subscription").xityMessage("accueil_abonnements").xitiType(XitiType.navigation).xityLevel2(4).build());
		genericMagDataHolder.getGoogleAnalyticsManager().sendScreenNameTag("Subscription");
		
		return subscriptionView;
	}
	
	/**
	 * Callback for the events occurred when user clicks on the buttons that switch between sections
	 */
	private OnClickListener onSectionsButtonsClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The view tag is compared with the localized resource strings, so each button's tag
			// must equal one of them exactly; a tag matching neither does nothing.
			if(TextUtils.equals(view.getTag().toString(), getResources().getString(R.string.subscribe_to_digital))) {
				subscriptionView.showGooglePlaySubscriptionSection();
				sendTagForStoreSubscription();
			} else if(TextUtils.equals(view.getTag().toString(), getResources().getString(R.string.already_subscribed_to_mag))) {
				subscriptionView.showEditorSubscriptionSection();
				sendTagForEditorSubscription();
			}
		}
	};
	
	/**
	 * Three cases show a section. If the type is EDITOR and store subscriptions exist, the
	 * fragment tag chooses the section and the switch button is shown. If store subscriptions
	 * exist under any other type, only the store section is shown. If the list is empty and the
	 * type is EDITOR, only the editor section is shown. When the list is empty and the type is not
	 * EDITOR, no section is shown and no section tag is sent.
	 */
	private void determineWhichSubscriptionViewToShow() {
		// if the type of subscription is still EDITOR but a store subscription is found then showing the corresponding view and also the option to switch between them
		if(AppParameters.SUBSCRIPTION_TYPE == SubscriptionType.EDITOR && ! genericMagDataHolder.subscriptionsList.isEmpty()) {
			if(subscriptionSection == SubscriptionSection.STORE) {
				subscriptionView.showGooglePlaySubscriptionSection();
				sendTagForStoreSubscription();
			} else if(subscriptionSection == SubscriptionSection.EDITOR) {
				subscriptionView.showEditorSubscriptionSection();
				sendTagForEditorSubscription();
			}

			// The switch button is shown only in the case where both sections are available.
			subscriptionView.showSwitchingSectionsButton();
		} else if(! genericMagDataHolder.subscriptionsList.isEmpty()) { // if there is only a Store subscription then showing only Store subscription view without switching sections option
			subscriptionView.showGooglePlaySubscriptionSection();
			sendTagForStoreSubscription();
		} else if(AppParameters.SUBSCRIPTION_TYPE == SubscriptionType.EDITOR) {
			subscriptionView.showEditorSubscriptionSection();
			sendTagForEditorSubscription();
		}
	}
	
	private void sendTagForStoreSubscription() {
		statisticManager.sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("storeSubscription").xityMessage("abonnement_store::accueil_abonnement_store").xitiType(XitiType.navigation).xityLevel2(4).build());
	}
	
	private void sendTagForEditorSubscription() {
		statisticManager.sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("editorSubscription").xityMessage("abonnement_editeur::accueil_abonnement_editeur").xitiType(XitiType.navigation).xityLevel2(4).build());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key matches the one read in onCreateView, so a pending store selection survives
		// recreation.
		outState.putInt("selectedStoreSubscriptionIndex", storeSubscriptionViewController.getSelectedSubscriptionIndex());
	}
}

/*
 * Drives the editor subscription screen by reacting to the view's callbacks. It opens browser
 * pages for password reset and account creation, starts a login through a fresh
 * EditorSubscriptionManager, and switches the view between its login and logout states. Login
 * outcomes arrive on a manager callback that hides the loader and shows a toast and the matching
 * state. Each user action and each outcome also sends a statistic tag. fillViewAdapterWithData
 * sets the initial state from SecureDataHandler and shows the optional links only when their URLs
 * are configured.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.EditorSubscriptionView;

public class EditorSubscriptionViewController {

	/**
	 * Remembered at the connect click so that the success callback can show them in the logout
	 * state.
	 */
	private String login, password;
	private EditorSubscriptionView editorSubscriptionView;
	private SecureDataHandler secureDataHandler;
	private StatisticManager statisticManager;
	
	public EditorSubscriptionViewController(EditorSubscriptionView editorSubscriptionView)
	{
		this.editorSubscriptionView = editorSubscriptionView;
		this.editorSubscriptionView.setEditorSubscriptionViewCallback(editorSubscriptionViewCallback);
		this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
		this.statisticManager = StatisticManager.getStatisticManagerSingelton();
	}
	
	private EditorSubscriptionView.EditorSubscriptionViewCallback editorSubscriptionViewCallback = new EditorSubscriptionView.EditorSubscriptionViewCallback() {
		
		public void onForgottenPasswordLinkClicked() {
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.PASSWORD_CHANGE_URL));
			EditorSubscriptionViewController.this.editorSubscriptionView.getContext().startActivity(browserIntent);
			
			EditorSubscriptionViewController.this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).
					flurryMessage("editorSubscriptionForgottenPassword").
					xityMessage("abonnement_editeur::abonnement_oublimotdepasse"). 
					xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
		}
		
		public void onDisconnectFromEditorButtonClicked() {
			// Disconnecting only clears the stored state and returns to the login form; no web
			// service is called.
			EditorSubscriptionViewController.this.secureDataHandler.setDisconnectedFromEditorSubscription();
			EditorSubscriptionViewController.this.editorSubscriptionView.showLoginToEditorSubscription();
			EditorSubscriptionViewController.this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).
					flurryMessage("editorSubscriptionDeconnexion").
					xityMessage("abonnement_editeur::abonnement_deconnexion"). 
					xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
		}
		
		@Override
		public void onConnectToEditorButtonClicked(String login, String password) {
			EditorSubscriptionViewController.this.login = login;
			EditorSubscriptionViewController.this.password = password;
			
			// A new manager is made on every click, and each one reports to this controller's
			// single manager callback.
			EditorSubscriptionManager editorSubscriptionManager = new EditorSubscriptionManager(EditorSubscriptionViewController.this.editorSubscriptionView.getContext());
			editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);

			// The loader is shown before the request starts and stays until a success or failure
			// callback hides it.
			EditorSubscriptionViewController.this.editorSubscriptionView.showLoader();


			editorSubscriptionManager.connectToEditor(login, password);
		
			// This tag is sent as soon as the request starts, whatever its outcome.
			EditorSubscriptionViewController.this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY).flurryMessage("editorSubscriptionLogin").build());

		}

		public void onCreateAnAccountButtonClicked() {

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.EDITOR_SUBSCRIPTION_URL));
			EditorSubscriptionViewController.this.editorSubscriptionView.getContext().startActivity(browserIntent);

			EditorSubscriptionViewController.this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.XITI).
					xityMessage("abonnement_editeur::abonnement_gestionducompte").
					xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
		}

	};

	private EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
		
		public void connecetdToEditorSubscriptionWithMessage(String alertMsg) {
			Toast.makeText(EditorSubscriptionViewController.this.editorSubscriptionView.getContext(), alertMsg, Toast.LENGTH_LONG).show();
			EditorSubscriptionViewController.this.editorSubscriptionView.hideLoader();
			// Shows the login and password from the most recent connect click, not values read
			// back from storage.
			EditorSubscriptionViewController.this.editorSubscriptionView.showLogoutFromEditorSubscription(login, password);
			
			EditorSubscriptionViewController.this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).
					flurryMessage("editorSubscriptionLoginSuccess").
					xityMessage("abonnement_editeur::succes_abonnement_editeur"). 
					xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
		}
		
		@Override
		public void failedToConnectWithMessage(String message) {
			handleLoginFailure();
			// The toast is skipped when the view has no context, but the failure handling above
			// still runs.
			if (EditorSubscriptionViewController.this.editorSubscriptionView.getContext() != null)
				Toast.makeText(EditorSubscriptionViewController.this.editorSubscriptionView.getContext(), message, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void failedToConnect() {
			// A cancelled form ends the same way as a failed login but with no toast, since there
			// is no message to show.
			handleLoginFailure();
			
		}
		
		// Shared by both failure paths: restores the login form, hides the loader and sends the
		// failure tag.
		private void handleLoginFailure()
		{
			EditorSubscriptionViewController.this.editorSubscriptionView.showLoginToEditorSubscription();
			EditorSubscriptionViewController.this.editorSubscriptionView.hideLoader();
			EditorSubscriptionViewController.this.statisticManager.sendTag(new StatisticTag.StatisticTagBuilder(StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI).
					flurryMessage("editorSubscriptionLoginFailure").
					xityMessage("abonnement_editeur::echec_abonnement_editeur"). 
					xitiType(StatisticConstants.XitiType.navigation).xityLevel2(4).build());
		}
	};
	
	
	/**
	 * Reads the stored state, so a connection made in an earlier session shows the logout state
	 * with the saved credentials.
	 */
	void fillViewAdapterWithData()
	{
		if (this.secureDataHandler.isConnectedToEditorSubscription())
		{
			this.editorSubscriptionView.showLogoutFromEditorSubscription(this.secureDataHandler.getEditorSubscriptionLogin(), this.secureDataHandler.getEditorSubscriptionPassword());
		}
		else
		{
			this.editorSubscriptionView.showLoginToEditorSubscription();
		}
		
		// A null URL leaves the matching link or section hidden; the same holds for the account
		// section below.
		if (AppParameters.PASSWORD_CHANGE_URL != null)
		{
			this.editorSubscriptionView.showForgottenPasswordLink();
		}

        if (AppParameters.EDITOR_SUBSCRIPTION_URL!= null)
        {
            this.editorSubscriptionView.showCreateAnAccountSection();
        }

	}
}

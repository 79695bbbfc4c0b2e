package com.melvarex.controllers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StatisticTag.StatisticTagBuilder;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.ConnectionChecker.ConnectionCheckerCallback;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.WebContentView;
import com.melvarex.widget.MaterialDialogController;
import com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder;

public class WebContentScreenFragment extends ContentBaseFragment {

	private WebContentView webContentView;
	private MenuEntry menuEntry;
	private ConnectionChecker connectionChecker;
	private MaterialDialogController materialDialogController;

	public WebContentScreenFragment() {
	}

	public WebContentScreenFragment(MenuEntry menuEntry) {
		this.menuEntry = menuEntry;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		webContentView = (WebContentView) inflater.inflate(R.layout.web_content_layout, container, false);
		// Without the entry given (a fragment recreated by the system), the first entry with this
		// action is shown; its URL is loaded once the network check passes.
		if (menuEntry == null) menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction("openWebViewInside");
		webContentView.setViewTitle(menuEntry.entryName);
		webContentView.setShareButtonCallback(shareButtonCallback);
		
		StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTagBuilder(StatisticType.FLURRY, StatisticType.XITI).flurryMessage("menuWeb").xityMessage("lancement_site::url").url(menuEntry.urlToOpen).xitiType(XitiType.navigation).xityLevel2(8).build());
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("Internal Web Menu");
		
		// The page is not loaded here; loading waits for the connection check callback.
		launchNetworkCheck();
		
		return webContentView;	
	}
	
	/**
	 * Launch a background task that tells if the device is connected to Internet or not
	 */
	private void launchNetworkCheck() {
		connectionChecker = new ConnectionChecker(getActivity());
		connectionChecker.setConnectionCheckerCallback(connectionCheckerCallback);
		// The thread pool executor lets this check run in parallel with other AsyncTasks instead
		// of waiting behind them on the serial executor.
		connectionChecker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Show popup displaying network failure
	 */
	private void showNetworkFailurePopup() {
		
		// Create the dialog popup thanks to the MaterialDialogController
		MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogControllerBuilder(getActivity()).withTitle(getString(R.string.app_name)).withMessage(getString(R.string.error_no_network));
		
		// modify the positive button
		materialDialogControllerBuilder.setPositiveButton(R.string.retry, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retrying starts a new check; if it fails again, a new popup is built and
				// replaces the stored controller.
				launchNetworkCheck();
				materialDialogController.dismissPopup();
			}
		});
		
		// modify the negative button
		materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				materialDialogController.dismissPopup();
			}
		});
		
		// finally build the popup and show it
		materialDialogController = materialDialogControllerBuilder.build();
		materialDialogController.showDialog();
	}
	
	/**
	 * Once the background task has ended, the callback tells if the device is connected. If not, show the popup to alert the user about the network failure otherwise
	 * display the content of the webview.
	 */
	private ConnectionCheckerCallback connectionCheckerCallback = new ConnectionCheckerCallback() {
		
		@Override
		public void deviceIsDisconnected() {
			// The web view is hidden so a stale or half-loaded page is not shown behind the popup.
			webContentView.hideWebView();
			// The check may end after the user has left the screen: no popup then.
			if (isAdded()) {
				showNetworkFailurePopup();
			}
		}
		
		@Override
		public void deviceIsConnected() {
			webContentView.showWebView();
			webContentView.loadUrlInWebView(menuEntry.urlToOpen);
		}
	};
}

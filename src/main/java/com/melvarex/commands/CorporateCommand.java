/*
 * Opens a corporate contents screen for one menu entry after fetching that entry's content from
 * the web service. Timing against the sliding menu follows the other menu commands: landscape
 * fetches at once, and portrait closes the menu and fetches either immediately or from the closed
 * callback, with contentIsAlreadyShown preventing a second fetch. showContent only starts the
 * request. The callback parses the reply and replaces the contents frame; on error it still shows
 * the screen and adds a toast.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.controllers.CorporateContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.melvarex.model.MenuEntry;
import com.melvarex.utils.WebserviceProxy;
import com.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CorporateCommand implements SlidingMenu.OnClosedListener {
	Context context;
	private SlidingMenu slidingMenu;
	private MenuEntry menuEntry;
	/**
	 * Set by showContent before the request starts and read by the callback, so both callback
	 * branches use the tag of the most recently requested entry.
	 */
	private String tag;

	public CorporateCommand(Context context, MenuEntry menuEntry) {
		this.context = context;
		this.menuEntry = menuEntry;
		slidingMenu = MainFragment.getSlidingMenu();
		
		if (slidingMenu != null) {
			slidingMenu.setOnClosedListener(this);
		}
	}

	private boolean contentIsAlreadyShown;

	public void executeAfterMenuCloded(boolean waitTillMenuClosed) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showContent();
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			}

			// gives control to the fallback
			if (!waitTillMenuClosed) {
				showContent();
				contentIsAlreadyShown = true;
			}
		}
	}

	// Failsafe
	@Override
	public void onClosed() {
		if (!contentIsAlreadyShown) {
			showContent();
			contentIsAlreadyShown = true;
		}
	}

	/**
	 * Runs after the request finishes, so the fragment transaction happens after showContent has
	 * returned; commitAllowingStateLoss lets it commit even if the activity has already saved its
	 * state by then.
	 */
	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {

		@Override
		public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
			// parse the fetched contents
			FetchContentJSONParser.parseJson(responseJsonObject);

			((Activity) context)
					.getFragmentManager()
					.beginTransaction()
					.replace(R.id.contents_frame,
							new CorporateContentsScreenFragment(menuEntry.entryAction), tag)
					.commitAllowingStateLoss();
		}

		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
			// just show contents
			((Activity) context)
					.getFragmentManager()
					.beginTransaction()
					.replace(R.id.contents_frame,
							new CorporateContentsScreenFragment(menuEntry.entryAction), tag)
					.commitAllowingStateLoss();

			// The screen is added before the toast, so a failed fetch still leaves the entry's
			// screen in place, with the failure message shown over it.
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.failed_to_open_kiosque),
					Toast.LENGTH_LONG).show();
		}
	};

	private void showContent() {
		// A default unique tag for Corporate
		tag = "mag_screen_fragment_tag" + menuEntry.entryAction;
		
		Map<String, String> parameters = new HashMap<String, String>();
		// The entry's action value is used both as the kiosqueId request parameter and as the
		// suffix of the fragment tag.
		parameters.put("kiosqueId", menuEntry.entryAction);
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(
				"https://api.kiosk.example/v1.1/fetchContent").withParameters(parameters)
				.responseIsToBeSavedLocally(true).responseCallback(webserviceProxyCallback).build();
		webserviceProxy.callWebservice();

	}

}

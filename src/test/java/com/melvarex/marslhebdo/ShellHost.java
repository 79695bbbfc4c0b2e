package com.melvarex.marslhebdo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.AppHost;
import com.melvarex.controllers.MainFragment;
import com.melvarex.stubserver.StubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Test helpers for the app shell: network state, menu rows, the screen shown, requests by host. */
class ShellHost {

	/** The device's network as the app checks it (ConnectivityManager's active network). */
	static void network(boolean up) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** A new process keeps none of the holder's lists nor its billing manager. */
	static void newProcess() {
		GenericMagDataHolder holder = GenericMagDataHolder.getSharedInstance();
		holder.menuEntries.clear();
		holder.subscriptionsList.clear();
		holder.associatedApplicationsList.clear();
		holder.setBillingManager(null);
	}

	/** The menu's rows (icon and name), in order. */
	static List<TextView> menuRows(Activity activity) {
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.menu_entries_layout);
		List<TextView> list = new ArrayList<TextView>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			list.add((TextView) rows.getChildAt(i));
		}
		return list;
	}

	static List<String> menuNames(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (TextView row : menuRows(activity)) {
			names.add(row.getText().toString());
		}
		return names;
	}

	static TextView menuRow(Activity activity, String name) {
		for (TextView row : menuRows(activity)) {
			if (row.getText().toString().equals(name)) {
				return row;
			}
		}
		throw new AssertionError("no menu row " + name);
	}

	/** Opens the sliding menu and taps the named row. */
	static void tapMenu(Activity activity, String name) {
		MainFragment.getSlidingMenu().showMenu();
		AppHost.idle(400);
		menuRow(activity, name).performClick();
		AppHost.idle(800);
	}

	static Fragment content(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.contents_frame);
	}

	/** The title of the content screen shown. */
	static String title(Activity activity) {
		View view = content(activity).getView();
		return ((TextView) view.findViewById(R.id.title_text_view)).getText().toString();
	}

	/** Paths of the requests that reached the stand-in server for that host. */
	static List<String> paths(String host) {
		List<String> paths = new ArrayList<String>();
		for (StubServer.Request request : AppHost.server().requests()) {
			if (request.host.equals(host)) {
				paths.add(request.path);
			}
		}
		return paths;
	}

	/** The stand-in server's app data (stubs/server/data/app.json), to change and hand back. */
	static JSONObject appData() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/app.json")), StandardCharsets.UTF_8));
	}
}

/*
 * Stand-in for the AT Internet (Xiti) analytics SDK, which no registry serves.
 * Only the members the app calls.
 */
package com.atinternet.tracker;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Sends nothing over the network: each hit is logged and appended to {@link #SENT}, with the
 * configured site and the custom variables set since the previous hit.
 */
public class Tracker {

	private static final String TAG = "ATInternet";

	/** Every hit sent, e.g. "view home chapters=[a, b] level2=1 site=123 vars=[App3=x]". */
	public static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

	private final HashMap<String, Object> config = new HashMap<String, Object>();
	private final List<CustomVar> customVars = new ArrayList<CustomVar>();

	Tracker() {
	}

	/** Merges the given keys into the configuration; with override the old keys are dropped first. */
	public void setConfig(HashMap<String, Object> newConfig, boolean override, SetConfigCallback callback) {
		synchronized (config) {
			if (override) {
				config.clear();
			}
			config.putAll(newConfig);
		}
		Log.d(TAG, "config " + newConfig);
		if (callback != null) {
			callback.setConfigEnd();
		}
	}

	public Gestures Gestures() {
		return new Gestures();
	}

	public Screens Screens() {
		return new Screens();
	}

	public CustomVars CustomVars() {
		return new CustomVars();
	}

	private void send(String kind, String name, List<String> chapters, int level2) {
		String hit;
		synchronized (customVars) {
			hit = kind + " " + name + " chapters=" + chapters + " level2=" + level2 + " site=" + config.get("site")
					+ " vars=" + customVars;
			customVars.clear();
		}
		Log.d(TAG, hit);
		SENT.add(hit);
	}

	/** A touch (action) hit being built. */
	public class Gesture {
		private final String name;
		private int level2;

		Gesture(String name) {
			this.name = name;
		}

		public Gesture setLevel2(int level2) {
			this.level2 = level2;
			return this;
		}

		public void sendTouch() {
			send("touch", name, Collections.<String>emptyList(), level2);
		}
	}

	public class Gestures {
		public Gesture add(String name) {
			return new Gesture(name);
		}
	}

	/** A view (screen) hit being built. */
	public class Screen {
		private final String name;
		private final List<String> chapters;
		private int level2;

		Screen(String name, String... chapters) {
			this.name = name;
			this.chapters = Arrays.asList(chapters);
		}

		public Screen setLevel2(int level2) {
			this.level2 = level2;
			return this;
		}

		public void sendView() {
			send("view", name, chapters, level2);
		}
	}

	public class Screens {
		public Screen add(String name) {
			return new Screen(name);
		}

		public Screen add(String name, String chapter1) {
			return new Screen(name, chapter1);
		}

		public Screen add(String name, String chapter1, String chapter2) {
			return new Screen(name, chapter1, chapter2);
		}
	}

	public class CustomVars {
		/** Sets the variable for the next hit. */
		public CustomVar add(int id, String value, CustomVar.CustomVarType type) {
			CustomVar customVar = new CustomVar(id, value, type);
			synchronized (customVars) {
				customVars.add(customVar);
			}
			return customVar;
		}
	}
}

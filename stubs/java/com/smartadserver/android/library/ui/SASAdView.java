/*
 * Stand-in for the Smart AdServer display SDK (com.smartadserver.android.library), which no
 * registry serves. Only the members the app calls; it serves no ad.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad container. No ad is ever served: loadAd shows the loader view, then on the main thread
 * removes it and reports adLoadingFailed.
 */
public class SASAdView extends FrameLayout {

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent event);
	}

	public interface AdResponseHandler {
		void adLoadingFailed(Exception e);

		void adLoadingCompleted(SASAdElement adElement);
	}

	/** A change of the ad view's state; the type 2 means closed. */
	public static class StateChangeEvent {
		private final int type;

		StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	/** Told of state changes; with no ad served, the state never changes. */
	private final List<OnStateChangeListener> stateChangeListeners = new ArrayList<OnStateChangeListener>();
	private View loaderView;

	public SASAdView(Context context) {
		super(context);
	}

	public void setLoaderView(View loader) {
		loaderView = loader;
	}

	public void addStateChangeListener(OnStateChangeListener listener) {
		stateChangeListeners.add(listener);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
			final AdResponseHandler handler) {
		if (loaderView != null && loaderView.getParent() == null) {
			addView(loaderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				removeView(loaderView);
				handler.adLoadingFailed(new Exception("no ad"));
			}
		});
	}
}

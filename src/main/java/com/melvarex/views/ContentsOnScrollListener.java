package com.melvarex.views;

import android.view.View;
import android.widget.AbsListView;

import com.melvarex.fcad.FCAdView;

/**
 * Scroll listener of the contents lists: when a banner is given and shown, it slides the banner
 * out while the list scrolls down and back in when it scrolls up.
 */
public class ContentsOnScrollListener implements AbsListView.OnScrollListener {

	private FCAdView bannerView;
	private int lastFirstVisibleItem;

	public ContentsOnScrollListener() {
	}

	public ContentsOnScrollListener(FCAdView bannerView) {
		this.bannerView = bannerView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (bannerView != null && bannerView.getVisibility() == View.VISIBLE) {
			if (firstVisibleItem > lastFirstVisibleItem)
				bannerView.animate().translationY(bannerView.getHeight());
			else if (firstVisibleItem < lastFirstVisibleItem)
				bannerView.animate().translationY(0);
		}
		lastFirstVisibleItem = firstVisibleItem;
	}
}

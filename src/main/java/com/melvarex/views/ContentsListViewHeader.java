package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvarex.utils.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * List header showing the first issues larger than the rows below ("à la une" or grid). Its
 * covers are the IssueViewCover views of its layout, in layout order; cover i reports index i.
 */
public class ContentsListViewHeader extends LinearLayout {

	List<IssueViewCover.IssueViewAdapter> issueViewAdapters = new ArrayList<IssueViewCover.IssueViewAdapter>();

	List<IssueViewCover> issueViewsArray = new ArrayList<IssueViewCover>();

	public ContentsListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findIssueViews(this);
	}

	private void findIssueViews(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof IssueViewCover) {
				child.setTag(issueViewsArray.size());
				issueViewsArray.add((IssueViewCover) child);
			} else if (child instanceof ViewGroup) {
				findIssueViews((ViewGroup) child);
			}
		}
	}

	/**
	 * Fills cover i with issueViewAdapters[i]; covers without an adapter stay empty.
	 */
	void fillViewWithData() {
		LazyImageLoader lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(getContext());
		for (int i = 0; i < issueViewsArray.size(); i++) {
			if (i < issueViewAdapters.size()) {
				issueViewsArray.get(i).setVisibility(VISIBLE);
				issueViewsArray.get(i).fillViewWithData(issueViewAdapters.get(i), lazyImageLoader);
			} else {
				issueViewsArray.get(i).setVisibility(INVISIBLE);
			}
		}
	}

	/**
	 * A list header cannot be removed, so its contents are hidden instead.
	 */
	void hideView(boolean hide) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(hide ? GONE : VISIBLE);
	}

	void setOnIssueClickListener(OnClickListener onIssueClickListener) {
		for (IssueViewCover issueViewCover : issueViewsArray)
			issueViewCover.setOnClickListener(onIssueClickListener);
	}

	int getNumberOfIssueViewsInHeader() {
		return issueViewsArray.size();
	}
}

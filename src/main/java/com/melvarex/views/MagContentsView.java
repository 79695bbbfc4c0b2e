package com.melvarex.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.melvarex.fcad.FCAdView;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.ViewAnimation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MagContentsView extends ContentsTemplateView
{
	private FCAdView bannerView;
	
	private ContentsListViewHeader animatedHeaderView;
	
	private boolean showHeader;
	
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;
	
	public boolean showALaUneHeader;
	
	public MagContentsView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public MagContentsView(Context context) 
	{
		super(context);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
	}
	
	@Override
	public void initViewAfterInflation()
	{
		bannerView = (FCAdView) findViewById(R.id.banner_fcad);	
		if(bannerView != null)
			bannerView.setBackgroundColor(Color.parseColor("#DDDDDDDD"));
		
		ContentsOnScrollListener onScrollListener = new ContentsOnScrollListener(bannerView);
		contentsListView.setOnScrollListener(onScrollListener);			
		
		// Attaches the shareButton click listener...
		View shareButton = findViewById(R.id.share_button);
		if(shareButton != null)
			shareButton.setOnClickListener(shareButtonClickListener);
	}
	
	public FCAdView getBannerView()
	{
		return bannerView;
	}
	
	@Override
	int getContentListLignsNumber(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) 
	{
		// The banner takes one extra list row whenever it exists, even while it is hidden.
		if(bannerView != null)
			return super.getContentListLignsNumber(issueViewAdaptersList) + 1;
		
		return super.getContentListLignsNumber(issueViewAdaptersList);
	}

	@Override
	public void fillContentListWithData(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList) 
	{
		// Shows the header view if there are enough issues to show...
		showHeaderViewIfEnoughPublications(issueViewAdaptersList);
		
		
		/* When the header is shown, the issues it displays are taken out of the list handed to super.fillContentListWithData(),
		 * so the list only contains the issues that come after the ones shown in the header.
		 */
		List<IssueViewCover.IssueViewAdapter> issueViewAdaptersMinusShownInHeader;
		if(showHeader)
		{
			// Create the IssueViewAdapter array that will be displayed on the list minus the items displayed in the head...
			issueViewAdaptersMinusShownInHeader = new ArrayList<IssueViewCover.IssueViewAdapter>(); 
			
			// The head(ListViewHeader) must show the correct IssuesViewAdapters...
			if(!animatedHeaderView.issueViewAdapters.isEmpty()) 
				animatedHeaderView.issueViewAdapters.clear();
			
			// Fill the head view with the correct data...
			int i;
			// Both bounds are needed because the header may hold more slots than there are issues.
			// For example, a 3-slot header with 2 issues takes just those 2.
			for(i = 0; i < getNumberOfIssueViewInHeader() && i < issueViewAdaptersList.size(); i++)
				animatedHeaderView.issueViewAdapters.add(issueViewAdaptersList.get(i));
			
			animatedHeaderView.fillViewWithData();
						
			// Sync the "issueViewAdaptersMinusShownInHeader" view adapter on the current "animatedHeaderView.issueViewAdapters" size
			// (the header might hold fewer issues than it can show)...
			for(i = animatedHeaderView.issueViewAdapters.size(); i < issueViewAdaptersList.size(); i++)
				issueViewAdaptersMinusShownInHeader.add(issueViewAdaptersList.get(i));
		}
		else
			issueViewAdaptersMinusShownInHeader = issueViewAdaptersList;

		super.fillContentListWithData(issueViewAdaptersMinusShownInHeader);
	}
	
	/**
	 * Decides if we show the animatedHeaderView with the first issue VIEWS or not...
	 * 
	 * @param issueViewAdaptersList
	 */
	private void showHeaderViewIfEnoughPublications(List<IssueViewCover.IssueViewAdapter> issueViewAdaptersList)
	{
		int minimumNumberOfIssuesToShowHeader = getResources().getInteger(R.integer.minimum_number_of_issues_to_show_header);
		// The test is strict on both counts: with a minimum of 3, the header needs at least 4
		// issues in the list and a total above 3.
		showHeader = minimumNumberOfIssuesToShowHeader < totalNumberOfIssuesToShow && minimumNumberOfIssuesToShowHeader < issueViewAdaptersList.size(); 

		if(showHeader)
		{
			// The header is inflated and added only once. Later calls reuse it and just toggle its
			// visibility, so the layout choice set by showALaUneHeader is fixed at that first
			// call.
			if(contentsListView.getHeaderViewsCount() == 0)
			{
				if(showALaUneHeader)
					animatedHeaderView = (ContentsListViewHeader) inflate(getContext(), R.layout.contents_list_a_la_une_header, null);
				else
					animatedHeaderView = (ContentsListViewHeader) inflate(getContext(), R.layout.contents_list_grid_header, null);
				
				contentsListView.addHeaderView(animatedHeaderView);
			}			
			
			animatedHeaderView.hideView(false);
			animatedHeaderView.setOnIssueClickListener(onIssueClickListener);
		}
		else if(animatedHeaderView != null)
			animatedHeaderView.hideView(true);
	}
	
	/**
	 * Click listener attached to the share button...
	 */
	private OnClickListener shareButtonClickListener = new OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			// setShareButtonCallback must be called before the first click, or the reference is
			// null. Only a weak reference is held, so the callback owner must keep it alive
			// elsewhere.
			if(shareButtonCallbackWeakReference.get() != null)
				shareButtonCallbackWeakReference.get().onShareButtonPressed();
		}
	};
	
	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback)
	{
		this.shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}

	@Override
	int getNumberOfIssueViewInHeader()
	{
		// This depends on showHeader from the last fill. Before any fill it returns 0.
		return showHeader ? animatedHeaderView.getNumberOfIssueViewsInHeader() : 0;
	}
	
	@Override
	public IssueViewCover getIssueViewAtPosition(int position)
	{
		/* We return the issue VIEW at the correct position depending on whether or not we have displayed header issue VIEWS...
		 * 
		 * If position is > -1 but < getNumberOfIssueViewInHeader we return the issue VIEW at the current position from animatedHeaderView.issueViewsArray...
		 * Otherwise we return the issue VIEW at the current position - getNumberOfIssueViewInHeader.
		 */
		
		// #1 - The position falls inside the header...
		if(position != -1 && position < getNumberOfIssueViewInHeader() && animatedHeaderView != null)
			return animatedHeaderView.issueViewsArray.get(position); // This might return an empty issue view!
		
		// #2 There is a header and position was >= getNumberOfIssueViewInHeader (or there is no head)
		return super.getIssueViewAtPosition(position - getNumberOfIssueViewInHeader());
	}
	
	public void setBannerVisibilityToVisible()
	{
		// This starts the banner fully transparent so it does not flash.
		// displayBannerViewWithAnimation then restores alpha before animating it in.
		bannerView.setAlpha(0);
		bannerView.setVisibility(View.VISIBLE);
	}
	
	public void displayBannerViewWithAnimation()
	{
		bannerView.setAlpha(1);
		ViewAnimation.showUpView(bannerView, null);
	}
}

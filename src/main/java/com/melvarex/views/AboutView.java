/*
 * Inflated "about" screen that wires the menu and share buttons, can hide the developer's logo and
 * description, and repositions the logo block on every layout pass. onFinishInflate collects the
 * child views once, and onLayout then depends on those references. Share clicks are forwarded to a
 * weakly held ShareButtonCallback set by setShareButtonCallback.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class AboutView extends LinearLayout {
	/**
	 * Expects setShareButtonCallback to have been called; the weak reference only lets a collected
	 * callback be skipped.
	 */
	View.OnClickListener shareButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (shareButtonCallbackWeakReference.get() != null) {
				shareButtonCallbackWeakReference.get().onShareButtonPressed();
			}
		}
	};
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;
	private ImageView openMenuButton;
	private View shareButton;
	private RelativeLayout aboutTopView;
	private LinearLayout logoLinearLayout;
	private TextView proposedByTextView;
	private ImageView separatorImageView;
	private View brandDescriptionView;
	private View brandLogoView;
	public AboutView(Context context) {
		super(context);
	}

	public AboutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AboutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	public void initView() {
		/*
		 *  Open menu button
		 */
		openMenuButton = (ImageView) findViewById(R.id.open_menu_button);
		// In landscape the button is hidden, and the check below then leaves it without a click
		// listener.
		if (openMenuButton != null && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			openMenuButton.setVisibility(GONE);
		}
		 
		if (openMenuButton != null && openMenuButton.getVisibility() != GONE) {
			openMenuButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles the shared sliding menu between showing the menu and showing the
					// content.
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.showContent();
					} else {
						slidingMenu.showMenu();
					}
				}
			});
		}
		/*
		 *  Share button
		 */
		shareButton = findViewById(R.id.share_button_about);
		shareButton.setOnClickListener(shareButtonClickListener);
		/*
		 * Top layout references
		 */
		aboutTopView = (RelativeLayout) findViewById(R.id.about_top_view);
		logoLinearLayout = (LinearLayout) findViewById(R.id.logo_linear_layout);
		proposedByTextView = (TextView) findViewById(R.id.proposed_by_text_view);
		separatorImageView = (ImageView) findViewById(R.id.separator_image_view);
		brandLogoView = findViewById(R.id.brand_logo_image_view);
		brandDescriptionView = findViewById(R.id.brand_description_text_view);
	}
	
	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}
	
	/**
	 * Removes all information that identify the developer who built the application.
	 * <p>
	 * Hides the logo and the description displayed in about section.
	 * </p>
	 */
	public void hideDeveloperIdentityInformation() {
		// Uses the views found by initView, so it must be called after inflation.
		brandLogoView.setVisibility(GONE);
		brandDescriptionView.setVisibility(GONE);
	}

	/**
	 * Runs after the standard layout and moves two children by hand, so any position the XML gives
	 * them is overridden here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		/* 
		 * Centers programmatically the logo in the view if and only if the logo fits between
		 * the share button and the view's bottom, otherwise, ensures that the logo remains 
		 * visible by placing it just below the share button with a small margin (which is 
		 * 10dp for the moment)
		 */
		int logoLinearLayoutTopBound = (aboutTopView.getMeasuredHeight() - logoLinearLayout.getMeasuredHeight()) / 2 + shareButton.getBottom();
		// The top falls above the share button only when the logo is taller than aboutTopView. For
		// example, heights 400 and 500 with a button bottom of 50 give (400-500)/2+50 = 0, so the
		// top becomes 50 plus 10dp in pixels.
		if (logoLinearLayoutTopBound < shareButton.getBottom()) {
			logoLinearLayoutTopBound = shareButton.getBottom() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
		}
		int logoLinearLayoutBottomBound = logoLinearLayoutTopBound + logoLinearLayout.getMeasuredHeight();
		logoLinearLayout.layout(logoLinearLayout.getLeft(), logoLinearLayoutTopBound, logoLinearLayout.getRight(), logoLinearLayoutBottomBound);
		// The separator keeps its vertical position but is stretched to the horizontal extent of
		// the "proposed by" text.
		separatorImageView.layout(proposedByTextView.getLeft(), separatorImageView.getTop(), proposedByTextView.getRight(), separatorImageView.getBottom());
	}
}

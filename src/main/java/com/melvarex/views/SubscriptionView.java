/*
 * Hosts the store and editor subscription sections and switches between them. onFinishInflate
 * finds the header views, the section buttons and both section views, and wires the menu and share
 * buttons. showSection makes one section visible and marks the matching button selected. The
 * section buttons' layout is made visible separately, by showSwitchingSectionsButton.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

/**
 * Subscription screen: a header (menu button, title, share button), the two buttons switching
 * between the store and the editor sections (hidden until asked for), and the two sections, of
 * which one at most is shown.
 */
public class SubscriptionView extends LinearLayout {

	/**
	 * Public so that the owner can fill each section directly.
	 */
	public StoreSubscriptionView storeSubscriptionView;
	public EditorSubscriptionView editorSubscriptionView;

	private TextView titleTextView;
	private View sectionsButtonsLayout;
	private View storeSubscriptionButton;
	private View editorSubscriptionButton;
	/**
	 * Weak, so this view does not keep the share receiver alive.
	 */
	private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;

	public SubscriptionView(Context context) {
		super(context);
	}

	public SubscriptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleTextView = (TextView) findViewById(R.id.title_text_view);
		sectionsButtonsLayout = findViewById(R.id.subscription_sections_layout);
		storeSubscriptionButton = findViewById(R.id.store_subscription_button);
		editorSubscriptionButton = findViewById(R.id.editor_subscription_button);
		storeSubscriptionView = (StoreSubscriptionView) findViewById(R.id.store_subscription_view);
		editorSubscriptionView = (EditorSubscriptionView) findViewById(R.id.editor_subscription_view);

		findViewById(R.id.open_menu_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
				// In landscape the menu stays beside the contents: there is none to slide.
				if (slidingMenu == null) {
					return;
				}
				if (slidingMenu.isMenuShowing()) {
					slidingMenu.showContent();
				} else {
					slidingMenu.showMenu();
				}
			}
		});
		findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once the receiver has been collected, get() returns null and the tap is dropped.
				if (shareButtonCallbackWeakReference.get() != null) {
					shareButtonCallbackWeakReference.get().onShareButtonPressed();
				}
			}
		});
	}

	/** Its tag is the text of R.string.subscribe_to_digital. */
	public View getStoreSubscriptionButton() {
		return storeSubscriptionButton;
	}

	/** Its tag is the text of R.string.already_subscribed_to_mag. */
	public View getEditorSubscriptionButton() {
		return editorSubscriptionButton;
	}

	public void setViewTitle(String title) {
		titleTextView.setText(title);
	}

	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(shareButtonCallback);
	}

	public void showGooglePlaySubscriptionSection() {
		// true selects the store section; showEditorSubscriptionSection passes false.
		showSection(true);
	}

	public void showEditorSubscriptionSection() {
		showSection(false);
	}

	public void showSwitchingSectionsButton() {
		sectionsButtonsLayout.setVisibility(VISIBLE);
	}

	private void showSection(boolean store) {
		// With store true, the store section is VISIBLE, the editor section GONE and the store
		// button selected; false gives the mirror image. Until one of these methods is called,
		// both sections keep their layout visibility.
		storeSubscriptionView.setVisibility(store ? VISIBLE : GONE);
		editorSubscriptionView.setVisibility(store ? GONE : VISIBLE);
		storeSubscriptionButton.setSelected(store);
		editorSubscriptionButton.setSelected(!store);
	}
}

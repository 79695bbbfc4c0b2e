package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvarex.marslhebdo.R;

/**
 * Bar of the issue details with the "already a subscriber" and "subscribe" buttons; the bar and
 * both buttons start hidden.
 */
public class SubscriptionButtonsView extends LinearLayout {

	View alreadyMemberButton;
	View subscribeButton;

	public SubscriptionButtonsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		alreadyMemberButton = findViewById(R.id.already_member_button);
		subscribeButton = findViewById(R.id.subscribe_button);
	}
}

/*
 * Fades the logo in when the view is attached to a window and then calls back. onFinishInflate
 * finds the logo and the developer text. onAttachedToWindow runs an alpha animation from 0 to 1 on
 * the logo over 1.5 s and, when it ends, notifies the callback if one is set.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvarex.marslhebdo.R;

/**
 * Splash screen: the logo fades in once the view is attached, then the callback is told the
 * animation has finished.
 */
public class SplashScreenView extends LinearLayout {

	public interface SplashScreenViewCallBack {
		void splashAnimationFinished();
	}

	/**
	 * In milliseconds, as ObjectAnimator.setDuration expects.
	 */
	private static final long ANIMATION_DURATION = 1500;

	private SplashScreenViewCallBack splashScreenViewCallBack;
	private View logoView;
	private View developerIdentityView;

	public SplashScreenView(Context context) {
		super(context);
	}

	public SplashScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		logoView = findViewById(R.id.splash_logo_layout);
		developerIdentityView = findViewById(R.id.splash_developer_text_view);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts from alpha 0 each time, so attaching the view again replays the fade and calls
		// the callback again.
		ObjectAnimator animator = ObjectAnimator.ofFloat(logoView, View.ALPHA, 0f, 1f);
		animator.setDuration(ANIMATION_DURATION);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// onAnimationEnd also runs when the animator is cancelled, so the callback can
				// fire before the fade completes in that case.
				if (splashScreenViewCallBack != null) {
					splashScreenViewCallBack.splashAnimationFinished();
				}
			}
		});
		animator.start();
	}

	public void setSplashScreenCallBack(SplashScreenViewCallBack splashScreenViewCallBack) {
		this.splashScreenViewCallBack = splashScreenViewCallBack;
	}

	/**
	 * Hides the line naming the developer who built the application.
	 */
	public void hideDeveloperIdentityInformation() {
		developerIdentityView.setVisibility(GONE);
	}
}

/*
 * Plays staggered entrance animations: each view starts transparent and offset, then slides back
 * to its place while fading in over 300 ms. A shared delayBeforeAnimation counter grows by 225 ms
 * with every call, so each view starts when the one before is three-quarters done. Call
 * resetAnimation before starting a new sequence. The Handler is bound to the looper of the thread
 * that builds this object, so construct it on the UI thread.
 */
package com.melvarex.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;

public class DetailViewAnimationManager {

	/**
	 * 300 ms is also assigned again in the constructor. Every delay step is derived from it.
	 */
	private long animationDuration = 300;
	private long delayBeforeAnimation;
	private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
	private Handler handler;
	private Context context;

	DetailViewAnimationManager(Context context) {
		this.animationDuration = 300;
		this.accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
		this.handler = new Handler();
		this.context = context;
	}

	public void animateGoBackTextView(TextView goBackTextView) {
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		// Start offset is half the free width minus two menu-button sizes. Example: screen 1080,
		// text 300, button 100 → 390 − 200 = 190 px to the right.
		int translationX = (screenWidth - goBackTextView.getMeasuredWidth()) / 2
				- (int) context.getResources().getDimension(
						R.dimen.menu_button_size)
				* 2;
		goBackTextView.setTranslationX(translationX);
		goBackTextView.setAlpha(0);
		Utils.setViewHasTransientState(goBackTextView);
		// Starts at once without the handler, but still pushes later views back by one step.
		goBackTextView.animate().setDuration(animationDuration)
				.translationX(0).alpha(1)
				.setInterpolator(accelerateDecelerateInterpolator);
		// 300 × 3 / 4 = 225 ms with integer arithmetic.
		delayBeforeAnimation += animationDuration * 3 / 4;
	}

	public void animateViewVertically(final View animatedView, float offsetY) {
		animatedView.setAlpha(0);
		animatedView.setTranslationY(offsetY);
		Utils.setViewHasTransientState(animatedView);
		// The delay is read when the post is made, so this view waits for all earlier steps.
		// Example: the third call after a reset waits 450 ms.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animatedView.animate()
						.setInterpolator(accelerateDecelerateInterpolator)
						.translationY(0).alpha(1).setDuration(animationDuration);
			}
		}, delayBeforeAnimation);
		delayBeforeAnimation += animationDuration * 3 / 4;
	}

	/**
	 * Runs the same Y-axis slide and fade as animateViewVertically, with offsetY as the starting
	 * vertical offset, and takes the same place in the delay sequence.
	 */
	public void animateViewHorizontallyToDirection(final View animatedView,
			float offsetY) {
		animatedView.setAlpha(0);
		animatedView.setTranslationY(offsetY);
		Utils.setViewHasTransientState(animatedView);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				animatedView.animate()
						.setInterpolator(accelerateDecelerateInterpolator)
						.translationY(0).alpha(1).setDuration(animationDuration);
			}
		}, delayBeforeAnimation);
		delayBeforeAnimation += animationDuration * 3 / 4;
	}

	/**
	 * Only the delay counter is cleared. Runnables already posted still run on schedule.
	 */
	public void resetAnimation() {
		delayBeforeAnimation = 0;
	}
}

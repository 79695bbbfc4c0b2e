package com.melvarex.utils;

import android.animation.Animator;
import android.view.View;

/**
 * Small view animations shared by the screens.
 */
public class ViewAnimation {

	private static final long ANIMATION_DURATION = 400;

	/**
	 * Makes the view visible and slides it up into its place from one height below.
	 *
	 * @param animatorListener told of the animation's progress; may be null
	 */
	public static void showUpView(View view, Animator.AnimatorListener animatorListener) {
		view.setVisibility(View.VISIBLE);
		view.setTranslationY(view.getHeight());
		view.animate().translationY(0).setDuration(ANIMATION_DURATION).setListener(animatorListener);
	}
}

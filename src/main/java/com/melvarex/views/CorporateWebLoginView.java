/*
 * A container that stacks a WebView above a close-button strip and, on tablets, sizes itself to a
 * fixed fraction of the screen. After inflation, initView finds the children, records the display
 * size and sets up the WebView with JavaScript, DOM storage and the app cache, plus a client that
 * logs page console output. Measuring relies on that state, so this view has to be inflated from a
 * layout containing those ids, inside an Activity. Callers get the WebView and close button
 * through the getters to load pages and handle closing.
 */
package com.melvarex.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;

import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;

@SuppressLint({ "SetJavaScriptEnabled"})
public class CorporateWebLoginView extends ViewGroup {

	private WebView webView;
	private View closeButtonBackground;
	private View closeButton;
	private Point screenSize;

	public CorporateWebLoginView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CorporateWebLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CorporateWebLoginView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	private void initView() {
		webView = (WebView) findViewById(R.id.web_view);
		closeButtonBackground = findViewById(R.id.close_button_background);
		closeButton = findViewById(R.id.close_button);
		// The context is cast to Activity, so creating this view from any other context throws.
		// The size is in pixels and is read only once, at inflation.
		Display display = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);
		// Setup webview properties
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		// Sends each console message from the page to the log at error level, with its line number
		// and source.
		webView.setWebChromeClient(new WebChromeClient() { //Logs the HTML console messages onto LogCat
			
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			    Log.e("Corporate Web Login", message + " -- From line " + lineNumber + " of " + sourceID);
			}
			
			});
	}

	public View getCloseButton() {
		return closeButton;
	}

	public WebView getWebView() {
		return webView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Starts from the sizes the parent offers. Phones keep them unchanged.
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// On tablets, portrait uses 80% of the screen width and 60% of its height, and landscape
		// uses 60% and 80%. Example: a 1200x1920 portrait screen gives 960x1152. Any other
		// orientation value keeps the parent's sizes.
		if (MainActivity.DEVICE_IS_A_TABLET) {
			if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				measuredWidth = (screenSize.x * 8) / 10;
				measuredHeight = (screenSize.y * 6) / 10;
			} else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				measuredWidth = (screenSize.x * 6) / 10;
				measuredHeight = (screenSize.y * 8) / 10;
			}
		}
		// The close strip is always the full width and exactly 80dp tall.
		closeButtonBackground.measure(
				MeasureSpec.makeMeasureSpec(measuredWidth,
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(
						Utils.convertDpIntoItsEquivalentPx(getContext(), 80),
						MeasureSpec.EXACTLY));
		// The WebView takes the rest of the height. Example: 1152 px minus 80dp at density 2 (160
		// px) leaves 992 px.
		webView.measure(
				MeasureSpec.makeMeasureSpec(measuredWidth,
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight
						- closeButtonBackground.getMeasuredHeight(),
						MeasureSpec.EXACTLY));
		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(measuredWidth,
						MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(measuredHeight,
						MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed in this view's own coordinates.
		int left = 0;
		int top = 0;
		int right = r - l;
		// The WebView fills the top, using its measured height, and the close strip starts at its
		// bottom edge, so the two never overlap.
		int bottom = top + webView.getMeasuredHeight();
		webView.layout(left, top, right, bottom);

		left = 0;
		top = webView.getBottom();
		right = r - l;
		bottom = top + closeButtonBackground.getMeasuredHeight();
		closeButtonBackground.layout(left, top, right, bottom);
	}
}

/*
 * Shows a web page under a title bar with menu and share buttons. onFinishInflate sets up the
 * WebView and the buttons. The owner then sets the title, the share callback and the URL, and can
 * hide or show the web view without unloading the page.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.marslhebdo.R;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Web page of a menu entry, shown inside the application under a title bar.
 */
public class WebContentView extends LinearLayout {

	private ShareButtonCallback shareButtonCallback;
	private TextView titleTextView;
	private WebView webView;

	public WebContentView(Context context) {
		super(context);
	}

	public WebContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleTextView = (TextView) findViewById(R.id.title_text_view);
		webView = (WebView) findViewById(R.id.web_view);
		// Links open in this web view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		// Lets the loaded pages run their scripts.
		webView.getSettings().setJavaScriptEnabled(true);

		View openMenuButton = findViewById(R.id.open_menu_button);
		// No menu button in landscape; the orientation is read once, at inflation, and only other
		// orientations get the toggle listener.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			openMenuButton.setVisibility(GONE);
		} else {
			openMenuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if (slidingMenu.isMenuShowing()) {
						slidingMenu.showContent();
					} else {
						slidingMenu.showMenu();
					}
				}
			});
		}
		findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps that arrive before a callback is set are ignored.
				if (shareButtonCallback != null) {
					shareButtonCallback.onShareButtonPressed();
				}
			}
		});
	}

	public void setViewTitle(String title) {
		titleTextView.setText(title);
	}

	public void setShareButtonCallback(ShareButtonCallback shareButtonCallback) {
		this.shareButtonCallback = shareButtonCallback;
	}

	public void hideWebView() {
		// Only the visibility changes, so the loaded page is kept and showWebView shows it again.
		webView.setVisibility(GONE);
	}

	public void showWebView() {
		webView.setVisibility(VISIBLE);
	}

	public void loadUrlInWebView(String url) {
		// The page loads in this view through the client set at inflation.
		webView.loadUrl(url);
	}
}

package com.melvarex.controllers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.melvarex.marslhebdo.R;

public class WebFormPopupHandler {

	private ImageView closeButton;
	/**
	 * Reset each time the form is shown, so each dismissal reports whether that form was sent.
	 */
	private boolean dataAreSent;
	private WebView formWebView;
	private Dialog alertDialog;
	private String htmlPath;
	private WebFormPopupHandlerCallback webFormPopupHandlerCallback;
	
	public interface WebFormPopupHandlerCallback {
		public void onFormValidationPerformed();
		public void onFormValidationCancelled();
	}
	
	public void setWebFormPopupHandlerCallback(WebFormPopupHandlerCallback webFormPopupHandlerCallback) {
		this.webFormPopupHandlerCallback = webFormPopupHandlerCallback;
	}

	 /*
     * Show popup containing a web form loaded from the given path.
     * Nothing is shown if the popup layout could not be inflated.
     */
	public void showFormPopup(View itemView, String htmlPath) {
		this.htmlPath = htmlPath;
		dataAreSent = false;
		LayoutInflater inflater = (LayoutInflater) itemView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent since it becomes the dialog's content.
		View viewForPopup = inflater.inflate(R.layout.form_popup_layout, null);

		if (viewForPopup != null) {
			closeButton = (ImageView) viewForPopup.findViewById(R.id.close_button);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			
			formWebView = (WebView) viewForPopup.findViewById(R.id.form_web_view);
			formWebView.setWebViewClient(webViewClient);
			formWebView.getSettings().setJavaScriptEnabled(true);
			formWebView.getSettings().setLoadWithOverviewMode(true);
			formWebView.loadUrl(htmlPath);
			
			// The dismiss listener is set before show so every way of closing, including the close
			// button, reaches the callback.
			alertDialog = new Dialog(itemView.getContext(), android.R.style.Theme_Light);
			alertDialog.setOnDismissListener(onDismissListener);
			alertDialog.getWindow().getAttributes().windowAnimations = R.style.FormPopupAnim;
			// requestWindowFeature has to come before setContentView or Android throws.
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alertDialog.setContentView(viewForPopup);
			alertDialog.show();
		} 
	}

	/** 
	 * Handles the click made by the user on the webview.
	 * It is used to determine if the data had been posted or cancelled by the user. 
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = true;
			// Any navigation away from the form URL counts as a submitted form: the popup closes
			// and the load is overridden; the form URL itself loads normally.
			if (TextUtils.equals(url, htmlPath) == false) {
				dataAreSent = true;
				alertDialog.dismiss();
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}
	};

	/**
	 * Performs the appropriate callback according to the user's choice (wether the data were sent or not)
	 */
	private OnDismissListener onDismissListener = new OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			if(webFormPopupHandlerCallback != null) {
				if(dataAreSent) {
					webFormPopupHandlerCallback.onFormValidationPerformed();
				} else {
					webFormPopupHandlerCallback.onFormValidationCancelled();
				}
			}
		}
	};
}

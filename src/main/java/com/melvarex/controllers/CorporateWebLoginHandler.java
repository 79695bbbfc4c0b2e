/*
 * Shows a corporate web login form inside a dialog and watches which pages the form loads. When a
 * page starts whose URL begins with the expected redirect prefix, the handler reads the "profile"
 * query parameter and passes it to the callback, then closes the dialog. Phones get a full-screen
 * light theme and tablets a default dialog. The callback is held weakly, so the caller must keep
 * its own reference to it.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.marslhebdo.MainActivity;
import com.melvarex.marslhebdo.R;
import com.melvarex.views.CorporateWebLoginView;

import java.lang.ref.WeakReference;

public class CorporateWebLoginHandler {

    /**
     * Weak, so this handler does not keep its listener alive. CorporateAccessManager holds its
     * callback in a field for this reason.
     */
    private WeakReference<CorporateWebLoginHandlerCallback> corporateWebLoginHandlerCallbackWeakReference;

    /**
     * Shared by the close button and the redirect detection, which both dismiss it.
     */
    private Dialog alertDialog;

    // Interfaces
    public interface CorporateWebLoginHandlerCallback {
        void onProfileNameReturned(String profileName);
    }

    // Publics

    public void setCorporateWebLoginHandlerCallback(CorporateWebLoginHandlerCallback corporateWebLoginHandlerCallback) {
        this.corporateWebLoginHandlerCallbackWeakReference = new WeakReference<CorporateWebLoginHandlerCallback>(corporateWebLoginHandlerCallback);
    }

    public void showFormPopup(View targetView, String formContentsUrl){

        LayoutInflater layoutInflater = (LayoutInflater) targetView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the dialog becomes its container when setContentView is
        // called.
        CorporateWebLoginView corporateWebLoginView = (CorporateWebLoginView) layoutInflater.inflate(R.layout.corporate_web_login_popup,null);

        if(corporateWebLoginView != null){
            corporateWebLoginView.getCloseButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            // The client must be set before the URL is loaded so that the first page start is seen
            // too.
            corporateWebLoginView.getWebView().setWebViewClient(webViewClient);
            corporateWebLoginView.getWebView().loadUrl(formContentsUrl);

            // On phones, Theme_Light makes the dialog fill the screen; on tablets, the default
            // theme shows a floating window.
            if (MainActivity.DEVICE_IS_A_TABLET)
                alertDialog = new Dialog(targetView.getContext());
            else
                alertDialog = new Dialog(targetView.getContext(), android.R.style.Theme_Light);

            alertDialog.getWindow().setWindowAnimations(R.style.PopupAnim);

            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(corporateWebLoginView);
            // A transparent window background lets the layout's own shape and colour show.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            alertDialog.show();
        }
    }

    // decl

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The login form redirects to this address once the profile is known
            if (url != null && url.startsWith("http://kiosk-login.example/")) {
                Uri myUri = Uri.parse(url);
                // Uri.getQueryParameter returns null when the parameter is missing. For example, a
                // URL ending in "?profile=sales" yields "sales".
                String profileName = myUri.getQueryParameter("profile");

                if(corporateWebLoginHandlerCallbackWeakReference.get() != null)
                    corporateWebLoginHandlerCallbackWeakReference.get().onProfileNameReturned(profileName);

                // Closes the form after the profile is handed over, so the redirect page itself is
                // never shown.
                alertDialog.dismiss();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    };
}

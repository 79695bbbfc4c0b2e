/*
 * Shows the URL of a "web" component in a web view that covers the whole page view. It is built
 * from the host's layouts: the web layout is inflated into the main content of the video layout.
 * Page start and finish show and hide the loader. A custom view the page asks for, such as a
 * full-screen video, replaces the main content until it is hidden. The close button goes through
 * MozzoMagView.deactivate, which calls reverseEffect for web views; that stops loading, removes
 * this view and gives gestures back to the page.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;

/**
 * The web page of a "web" component, over the whole page view. It is made of the host's layouts
 * (MozzoConsts.RES_*): the video layout, whose main content holds the web layout (web view, close
 * button, loader) and whose custom content takes a video the page shows full screen.
 */
public class MozzoWebView extends FrameLayout implements MozzoIACView {

    private MozzoIAComponent component;
    private MozzoMagView magView;
    private WebView webView;

    public MozzoWebView(Context context, MozzoMagView magView, MozzoIAComponent component) {
        super(context);
        this.magView = magView;
        this.component = component;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN, this, true);
        final ViewGroup main = (ViewGroup) findViewById(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT);
        final ViewGroup custom = (ViewGroup) findViewById(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT);
        // The second inflation needs main, found only after the first; the loader and close button
        // exist only after it.
        inflater.inflate(MozzoConsts.RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW, main, true);
        final View loader = findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_LOADER);
        View close = findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON);
        close.setBackgroundResource(MozzoConsts.RES_DRAW_CLOSE_SEL);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the page view so the component also leaves the opened list and the
                // statistics listener is told.
                MozzoWebView.this.magView.deactivate(MozzoWebView.this, true);
            }
        });

        webView = (WebView) findViewById(MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loader.setVisibility(VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loader.setVisibility(GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Hiding main lets the custom view fill the frame; onHideCustomView undoes all
                // three steps.
                custom.addView(view);
                custom.setVisibility(VISIBLE);
                main.setVisibility(GONE);
            }

            @Override
            public void onHideCustomView() {
                custom.removeAllViews();
                custom.setVisibility(GONE);
                main.setVisibility(VISIBLE);
            }
        });
        webView.loadUrl(component.url);
    }

    @Override
    public MozzoIAComponent getComponent() {
        return component;
    }

    @Override
    public void layout() {
        // Measured here because MozzoMagView.onMeasure sizes only itself; this view takes the
        // whole page view, not the component's zone.
        measure(MeasureSpec.makeMeasureSpec(magView.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(magView.getHeight(), MeasureSpec.EXACTLY));
        layout(0, 0, magView.getWidth(), magView.getHeight());
    }

    @Override
    public void setMasking(MozzoBitmap bmp) {
        // A web page has no mask.
    }

    @Override
    public void unload() {
        webView.stopLoading();
    }

    @Override
    public void reverseEffect() {
        unload();
        magView.removeView(this);
        // Set by MozzoMagView.activate for web components; while true, its gesture handlers return
        // early.
        magView.routeEventsToActivated = false;
        magView.requestLayout();
    }
}

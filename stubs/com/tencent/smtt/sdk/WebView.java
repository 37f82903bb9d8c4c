package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Tencent X5 web view: the system's android.webkit.WebView, with the X5 form of
 * setWebViewClient.
 */
public class WebView extends android.webkit.WebView {
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Hands the system view's page events on to the X5 client. */
    public void setWebViewClient(final WebViewClient client) {
        final WebView view = this;
        super.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String url) {
                return client.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(android.webkit.WebView webView, String url) {
                client.onPageFinished(view, url);
            }
        });
    }
}

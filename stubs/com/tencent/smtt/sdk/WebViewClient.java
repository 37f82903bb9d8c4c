package com.tencent.smtt.sdk;

/**
 * Stand-in for the Tencent X5 web view client: told of the page events of a WebView.
 */
public class WebViewClient {
    /** Whether the client takes over loading url; by default the view loads it. */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /** A page has finished loading. */
    public void onPageFinished(WebView view, String url) {
    }
}

/*
 * Shows the page named by the "url" extra in a WebView with JavaScript on and the app version
 * appended to the user agent. Every link tap is intercepted: with the useSystem extra set it goes
 * to whatever app handles the URL, otherwise it loads in the same view. The title bar shows each
 * finished page's title, the back key walks the page history before leaving, and share sends the
 * first URL.
 */
package com.gardavio.unitylib.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.gardavio.unitylib.R;
import com.gardavio.unitylib.helper.AppUpdater;
import com.gardavio.xlib.util.Logger;

public class TBSActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key; when true, links tapped in the page open outside the app.
     */
    public static final String UseSystemOpen = "useSystem";
    private WebView webView;
    private boolean useSystemOpen;
    /**
     * Holds only the URL the screen opened with; links followed later do not change it, so share
     * always sends that first URL.
     */
    private String url;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs);

        webView= (WebView)findViewById(R.id.tbs_webview);
        ImageView backButton = (ImageView)findViewById(R.id.web_back);
        ImageView shareButton = (ImageView)findViewById(R.id.web_share);
        final TextView titleView = (TextView)findViewById(R.id.web_title);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        Intent intent = getIntent();
        String requestUrl = intent.getStringExtra("url");
        useSystemOpen = intent.getBooleanExtra(UseSystemOpen,false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(requestUrl);
        url = requestUrl;

        String userAgent = webView.getSettings().getUserAgentString();
        // A default agent followed by, for example, ";Wepano/12" when the current version is 12.
        webView.getSettings().setUserAgentString(userAgent + ";Wepano/" + AppUpdater.getCurrentVersion(context));

        // 拦截链接跳转
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading (WebView webView, String url) {
                if (useSystemOpen) { // 交给系统中的其他应用打开
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Logger.toast(context, url + "找到不到打开方式");
                    }
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished (WebView webView, String url) {
                super.onPageFinished(webView, url);
                String title = webView.getTitle();
                // Runs for every finished page, so the title bar follows in-page navigation.
                titleView.setText(title);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean consume = false;
        // Back steps through the page history; once there is none, the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK  && webView.canGoBack()) {
            webView.goBack();
            consume = true;
        } else {
            consume = super.onKeyDown(keyCode, event);
        }
        return consume;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.web_back) {
            finish();
        } else if (id == R.id.web_share) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(sendIntent,getString(R.string.share_to)));
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Releases the WebView after the activity is torn down.
        webView.destroy();
    }
}

/*
 * Shows a page in a WebView with JavaScript enabled and a title bar filled from the page title,
 * plus buttons to close the screen or share. The url extra is loaded on create and also kept as
 * the text to share, so sharing sends the starting address even after the user follows links.
 * Links open inside the same WebView, and the back key walks its history before leaving.
 */
package com.gardavio.unitylib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavio.unitylib.R;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;
    private String shareUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = (WebView) findViewById(R.id.web_view);
        ImageView backView = (ImageView) findViewById(R.id.web_back);
        ImageView shareView = (ImageView) findViewById(R.id.web_share);
        final TextView titleView = (TextView) findViewById(R.id.web_title);

        backView.setOnClickListener(this);
        shareView.setOnClickListener(this);

        final String url = getIntent().getStringExtra("url");
        shareUrl = url;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this view and returning true keeps navigation inside the
                // screen instead of handing the URL to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                // The title bar follows each finished page, including pages reached through links.
                titleView.setText(title);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home: {
                // 用户点击Toolbar的返回键时，回到上一页面
                onBackPressed();
                break;
            }
            default:
                break;
        }

        // Every item is reported as handled, including items other than home.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history first; when no history is left, the default
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The on-screen back button closes the screen directly, unlike the back key, which first
        // goes back through history.
        if (id == R.id.web_back) {
            finish();
        } else if (id == R.id.web_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }
}

/*
 * Shows the page whose address arrives in the EXTRA_WEBVIEW_LIU extra in one WebView with
 * JavaScript and DOM storage on. The title bar's left button closes the screen.
 */
package com.brinotro.xdddev.yuan.newadd.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 轮播广告点开的网页：地址在 EXTRA_WEBVIEW_LIU，页内链接都在这里打开
 */
public class WebViewLiuActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_liu_activity);
        // Stops before looking up any views when the base class reports that the layout failed to
        // initialize.
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.web_view_liu_title);
        bar.setTitleActionBar(3, getString(R.string.common_back), 0, null, null);
        bar.setTitleActionBarListener(this);
        WebView webView = (WebView) findViewById(R.id.web_view_liu);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Loading the URL and returning true keeps each followed link inside this WebView instead
        // of handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_WEBVIEW_LIU));
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

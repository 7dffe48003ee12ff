/*
 * Shows one of two server pages in a WebView, chosen by the flag extra. A value of 2 gives the
 * credits rule page and its title. Any other value, or a missing extra (default -1), gives the
 * about page. The address is XddApp.SYSTEM_HOST followed by the matching relative path.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 网页：Type 0 为关于页面（设置），flag 2 为积分规则（积分页面），从服务器加载
 */
public class WebViewActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Appended directly after XddApp.SYSTEM_HOST; no separator is inserted between them.
     */
    private static final String ABOUT_URL = "web/about";
    private static final String CREDITS_RULE_URL = "web/credits/rule";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        // Nothing is set up when the base activity's view setup failed.
        if (mInitViewFail) {
            return;
        }
        boolean creditsRule = getIntent().getIntExtra("com.brinotro.xdddev.yuan.flag", -1) == 2;
        curTitle = getString(creditsRule ? R.string.credits_reg : R.string.web_title_about);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, 0, null, 0);
        bar.setTitleActionBarListener(this);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // 页面内的链接仍在本页打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(XddApp.SYSTEM_HOST + (creditsRule ? CREDITS_RULE_URL : ABOUT_URL));
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // Only the left title button is handled; it closes the page.
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

/*
 * Displays one article, or an outside page, in a scroll-aware WebView with floating back and share
 * buttons. onCreate reads the intent extras, picks the address to load, configures the WebView and
 * hooks up the buttons. The share button opens a bottom popup grid, and the chosen grid position
 * is passed to ShareDataToPlatform together with a web-mode link built from the article id. The
 * article id, icon and title read in onCreate are kept as fields for later use when sharing.
 */
package com.brinotro.xdddev.yuan.newadd.activity;

import android.annotation.TargetApi;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.view.ObjectWebView;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.widget.ShareDataToPlatform;

import java.util.ArrayList;
import java.util.HashMap;

public class ArchWebActivity extends BaseActivity implements View.OnClickListener {
    /**
     * ButterKnife.bind fills these in onCreate, so they are null before that call. The fields are
     * package-private because the binder assigns them directly.
     */
    @Bind(R.id.arch_webview)
    ObjectWebView webView;

    @Bind(R.id.article_backButton)
    ImageButton back;
    @Bind(R.id.article_share)
    ImageButton share;

    /**
     * getStringExtra replaces these empty defaults in onCreate, and it yields null for any extra
     * that was not supplied.
     */
    private String wenzhangId = "";
    private String wenzhangIcon = "";
    private String wenzhangTitle = "";
    private String wenzhangUrl = "";//外来网页地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arch_web);
        ButterKnife.bind(this);
        wenzhangId = getIntent().getStringExtra("WENZHANG_ID");
        wenzhangIcon = getIntent().getStringExtra("WENZHANG_ICON");
        wenzhangTitle = getIntent().getStringExtra("WENZHANG_TITLE");
        // When this flag is true, the page is loaded from the outside-address extra. Otherwise the
        // article id builds the in-app address: for example, id "42" loads NEW_GET_WENZHANG +
        // "/42?mode=app".
        boolean isLun = getIntent().getBooleanExtra("com.brinotro.xdddev.yuan.lun", false);
        wenzhangUrl = getIntent().getStringExtra("com.brinotro.xdddev.yuan.webviews");
        if (isLun) {
            webView.loadUrl(wenzhangUrl);
        } else {
            webView.loadUrl(NewsUrl.NEW_GET_WENZHANG + "/" + wenzhangId + "?mode=app");
        }

        setWebview();

        back.setOnClickListener(this);
        share.setOnClickListener(this);


    }

    /**
     * TargetApi only silences the API-level check for setMixedContentMode; the runtime SDK_INT
     * test still guards that call.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setWebview() {

        // Turns on JavaScript and DOM storage. The wide viewport combined with overview mode fits
        // the page to the screen width.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets http resources load inside https pages. Below Lollipop this setting does not
            // exist.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.getSettings().setBlockNetworkImage(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same view and returning true keeps navigation inside
                // this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        // While the scroll offset is under 1000, the buttons always show. Past that point they
        // hide while scrolling down and reappear when scrolling up. For example, t=1500 after
        // oldt=1400 hides them, and t=1450 after oldt=1500 shows them.
        webView.setOnScrollChangedCallback(new ObjectWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                if (t < 1000) {
                    back.setVisibility(View.VISIBLE);
                    share.setVisibility(View.VISIBLE);
                } else if (t > oldt) {
                    back.setVisibility(View.INVISIBLE);
                    share.setVisibility(View.INVISIBLE);
                } else {
                    back.setVisibility(View.VISIBLE);
                    share.setVisibility(View.VISIBLE);
                }

            }
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.article_backButton:
                finish();
                break;
            case R.id.article_share:
                shareNote();
                break;
            default:
                break;
        }
    }


    /**
     * 分享笔记的 popWindow
     */
    private void shareNote() {
        View popView = this.getLayoutInflater().inflate(R.layout.main_share_popup_window, null);

        GridView gridView = (GridView) popView.findViewById(R.id.share_platform);
        // The two arrays are parallel: index i pairs an icon with its label. A grid position
        // reaches shareNote unchanged, so reordering either array changes the position value each
        // tile sends.
        int[] imagesList = new int[]{R.drawable.share_weixin_selector,
                R.drawable.share_weixincircle_selector, R.drawable.share_qq_selector,
                R.drawable.share_qzone_selector};
        String[] textList = new String[]{getString(R.string.share_weixin),
                getString(R.string.share_weixincircle),
                getString(R.string.share_qq),
                getString(R.string.share_qzone)};

        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < imagesList.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", imagesList[i]);
            map.put("ItemText", textList[i]);
            lstImageItem.add(map);
        }

        // The keys ItemImage and ItemText map to the icon view and the label view of each tile.
        // SimpleAdapter treats an Integer value bound to an ImageView as a resource id.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this,
                lstImageItem,
                R.layout.umeng_socialize_shareboard_item,
                new String[]{"ItemImage", "ItemText"},
                new int[]{R.id.umeng_socialize_shareboard_image,
                        R.id.umeng_socialize_shareboard_pltform_name});

        gridView.setAdapter(simpleAdapter);
        // The window is full-screen and focusable. The non-null background drawable is what lets
        // outside touches and the back key dismiss it on older platform versions.
        final PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.composer_button_animation);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(popView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The shared link is always built from wenzhangId with mode=web, even when the
                // page on screen came from the outside address.
                String url = NewsUrl.NEW_GET_WENZHANG + "/" + wenzhangId + "?mode=web";
                new ShareDataToPlatform(ArchWebActivity.this, url, wenzhangIcon, wenzhangTitle).shareNote(position, true);
                popupWindow.dismiss();

            }
        });


        // Cancel dismisses the popup without sharing anything.
        Button cancelButton = (Button) popView.findViewById(R.id.cancel_share);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

}

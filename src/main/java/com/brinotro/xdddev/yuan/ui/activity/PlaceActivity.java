/*
 * Shows a place name taken from a geo: URI passed in the String extra and offers to open that URI
 * in a map app. The name is the text after the first "?q=", or the URI's scheme-specific part when
 * there is none; "geo:0,0?q=Park" shows "Park".
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 动态里的地点：显示地名，可以用设备的地图应用打开它的 geo: 地址。
 */
public class PlaceActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private String mGeoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_activity);
        if (mInitViewFail) {
            return;
        }
        mGeoUri = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        Uri uri = Uri.parse(mGeoUri);
        // This is a raw substring that is not URL-decoded, and it is null when there is no "?q=",
        // which leaves the title empty.
        String name = mGeoUri.contains("?q=") ? mGeoUri.substring(mGeoUri.indexOf("?q=") + 3) : null;
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, preTitle, 0, name, null);
        bar.setTitleActionBarListener(this);
        ((TextView) findViewById(R.id.place_name)).setText(name != null ? name : uri.getSchemeSpecificPart());
        findViewById(R.id.place_open_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mGeoUri)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(PlaceActivity.this, R.string.timeline_unable_to_start_map_app, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

package com.brinotro.xdddev.yuan.newadd.activity;

import android.os.Bundle;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 登录页“交流”入口打开的页面
 */
public class MyCommunitionActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_simple_activity);
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, getString(R.string.common_back), 0, getString(R.string.communition_title), 0, null, 0);
        bar.setTitleActionBarListener(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

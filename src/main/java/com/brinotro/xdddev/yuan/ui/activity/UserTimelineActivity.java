package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 公共账号（班级、学校等）的主页
 */
public class UserTimelineActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_simple_activity);
        User user = UserDao.getUserByID(getIntent().getStringExtra("com.brinotro.xdddev.yuan.String"));
        if (mInitViewFail) {
            return;
        }
        curTitle = user != null ? user.getFullName() : preTitle;
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), 0, curTitle, 0, null, 0);
        bar.setTitleActionBarListener(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

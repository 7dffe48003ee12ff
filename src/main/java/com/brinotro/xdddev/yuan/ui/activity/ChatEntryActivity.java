package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 聊天页面：单聊时以对方的姓名为标题
 */
public class ChatEntryActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_simple_activity);
        if (mInitViewFail) {
            return;
        }
        curTitle = preTitle;
        if (getIntent().getBooleanExtra("com.brinotro.xdd.chat_entry_activity.single_flag", false)) {
            User user = UserDao.getUserByID(getIntent().getStringExtra("com.brinotro.xdd.chat_entry_activity.single_user_id"));
            if (user != null) {
                curTitle = user.getFullName();
            }
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, getString(R.string.common_back), 0, curTitle, 0, null, 0);
        bar.setTitleActionBarListener(this);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

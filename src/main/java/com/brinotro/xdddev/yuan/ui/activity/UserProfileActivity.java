/*
 * Shows one user's profile from local data, then refreshes it from the server. onCreate reads the
 * user id from the intent and fills the views once from UserDao. It then runs a background fetch
 * whose completion redraws from UserDao again. showUser stores the user in mUser, which onClick
 * needs before it acts, and sets curTitle, which is passed on to the chat and timeline screens.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.CircularImage;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.Collections;

/**
 * 个人资料：头像、姓名、豆豆号、手机号；可打电话、发短信，看他的动态
 */
public class UserProfileActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener,
        View.OnClickListener {

    /**
     * Taken from the intent extra; a null id finishes the activity before anything is shown.
     */
    private String mUserId;
    /**
     * Null until UserDao has the user; every click is ignored while it is null.
     */
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);
        mUserId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        // A failed layout and a missing id both end here, so the rest of onCreate can rely on
        // mUserId being non-null.
        if (mInitViewFail || mUserId == null) {
            finish();
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, preTitle, preTitlePicId, getString(R.string.user_profile_title), 0, null, 0);
        bar.setTitleActionBarListener(this);
        findViewById(R.id.user_profile_call).setOnClickListener(this);
        findViewById(R.id.user_profile_sms).setOnClickListener(this);
        findViewById(R.id.user_profile_timeline).setOnClickListener(this);
        findViewById(R.id.user_profile_actions).setOnClickListener(this); // 点头像、姓名和他单聊
        // Draws the locally stored profile first, so the page has content while the fetch runs.
        showUser();
        // 取服务器上的最新资料
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                // The completion does not take the fetched users from this call; it reads UserDao
                // again through showUser.
                UserProtocol.fetchUsers(Collections.singleton(mUserId), true);
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                // Code 0 redraws from UserDao. On failure the error is reported only when no local
                // user was found, so a stored profile stays on screen without an error.
                if (code == 0) {
                    showUser();
                } else if (mUser == null) {
                    onException(code, e, -1);
                }
            }
        });
        registerThread(task);
    }

    private void showUser() {
        // Returns before touching any view when the user is not stored, leaving the layout as it
        // was.
        mUser = UserDao.getUserByIdIfExist(mUserId);
        if (mUser == null) {
            return;
        }
        // This name is what onClick passes to startActivityWithTitle for the chat and timeline
        // screens.
        curTitle = mUser.getFullName();
        ImageLoader.loadUserIcon((CircularImage) findViewById(R.id.user_profile_icon), this, mUser);
        ((TextView) findViewById(R.id.user_profile_name)).setText(mUser.getFullName());
        ((TextView) findViewById(R.id.user_profile_doudou)).setText(
                getString(R.string.user_profile_doudou_format, mUser.doudouNo == null ? "" : mUser.doudouNo));
        // A null or empty mobile disables both the call and SMS views, so their clicks never reach
        // dialTo or sendSMSTo.
        boolean hasMobile = mUser.mobile != null && mUser.mobile.length() > 0;
        ((TextView) findViewById(R.id.user_profile_mobile)).setText(hasMobile ? mUser.mobile : "");
        findViewById(R.id.user_profile_call).setEnabled(hasMobile);
        findViewById(R.id.user_profile_sms).setEnabled(hasMobile);
    }

    @Override
    public void onClick(View v) {
        if (mUser == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.user_profile_call:
                dialTo(mUser.mobile);
                break;
            case R.id.user_profile_sms:
                sendSMSTo(mUser.mobile);
                break;
            // The avatar-and-name area opens a single chat with this user, marked by the boolean
            // flag extra and the user id extra.
            case R.id.user_profile_actions:
                Intent chat = new Intent(this, ChatEntryActivity.class);
                chat.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
                chat.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", mUserId);
                startActivityWithTitle(chat, curTitle, 0);
                break;
            case R.id.user_profile_timeline:
                Intent intent = new Intent(this, UserTimelineActivity.class);
                // Uses the same extra key this activity reads its own user id from.
                intent.putExtra("com.brinotro.xdddev.yuan.String", mUserId);
                startActivityWithTitle(intent, curTitle, 0);
                break;
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // Only the left title button is handled; it closes the page.
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

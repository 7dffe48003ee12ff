package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.entity.PushNotification;
import com.brinotro.xdddev.yuan.newadd.fragment.DiscoveryFragment;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.fragment.ContactsFragment;
import com.brinotro.xdddev.yuan.ui.fragment.ForumFragment;
import com.brinotro.xdddev.yuan.ui.fragment.ManageFragment;
import com.brinotro.xdddev.yuan.ui.fragment.MeFragment;

/**
 * 首页：底部标签栏切换管理、通讯录、论坛、发现和我五个页面
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /** 要显示的标签页（int，TAB_IDS 中的序号） */
    public static final String EXTRA_TAB = "com.brinotro.xdddev.home.tab";
    public static final int TAB_MANAGE = 0;
    public static final int TAB_FORUM = 2;
    private static final int[] TAB_IDS = {R.id.home_tab_manage, R.id.home_tab_contacts,
            R.id.home_tab_forum, R.id.home_tab_discovery, R.id.home_tab_me};

    private int mCurrentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        if (mInitViewFail) {
            return;
        }
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // 重建时恢复原来的标签页，Fragment 由 FragmentManager 自行恢复
        selectTab(savedInstanceState != null ? savedInstanceState.getInt(EXTRA_TAB)
                : getIntent().getIntExtra(EXTRA_TAB, TAB_MANAGE));
        checkStorageSpace();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(EXTRA_TAB)) {
            selectTab(intent.getIntExtra(EXTRA_TAB, mCurrentTab));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BaseActivity 不在首页提示离线，由首页自己提示
        if (XddApp.offlineModePrompted) {
            offlinePrompt();
        }
    }

    /** 首页显示时消耗小秘书的新动态：记入未读数，更新“我”页的角标 */
    @Override
    protected boolean onNotificationReceived(PushNotification notification) {
        if (notification.type != PushNotification.TYPE_SERVICE_NOTE) {
            return false;
        }
        DictionaryDao.setServiceNoteCount(DictionaryDao.getServiceNoteUnreadCount() + notification.count);
        MeFragment me = (MeFragment) getSupportFragmentManager().findFragmentByTag("tab4");
        if (me != null) {
            me.updateUnread(-1);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_TAB, mCurrentTab);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                selectTab(i);
            }
        }
    }

    private void selectTab(int tab) {
        if (tab == mCurrentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            Fragment fragment = fm.findFragmentByTag("tab" + i);
            if (fragment == null && i == tab) {
                fragment = newTabFragment(i);
                if (fragment != null) {
                    ft.add(R.id.home_container, fragment, "tab" + i);
                }
            } else if (fragment != null) {
                if (i == tab) {
                    ft.show(fragment);
                } else {
                    ft.hide(fragment);
                }
            }
            ((TextView) findViewById(TAB_IDS[i])).setTextColor(i == tab
                    ? getResources().getColor(R.color.home_tab_selected) : Color.GRAY);
        }
        ft.commit();
        mCurrentTab = tab;
    }

    /**
     * 标签页的 Fragment，由各自的 newInstance() 创建：ManageFragment、ContactsFragment、
     * ForumFragment、newadd.fragment.DiscoveryFragment、MeFragment 加入构建后在此接入；
     * 没有 Fragment 的标签页内容为空。
     */
    private Fragment newTabFragment(int tab) {
        if (tab == TAB_MANAGE) {
            return ManageFragment.newInstance();
        }
        if (tab == 1) {
            return ContactsFragment.newInstance();
        }
        if (tab == 2) {
            return ForumFragment.newInstance();
        }
        if (tab == 3) {
            return DiscoveryFragment.newInstance();
        }
        if (tab == 4) {
            return MeFragment.newInstance();
        }
        return null;
    }

    /**
     * Fragment 通过 Activity 启动页面，结果由这里转给各个 Fragment
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        ExitApp();
    }
}

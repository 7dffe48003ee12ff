/*
 * Hosts five bottom-tab pages as fragments in one container, tagged tab0 to tab4 by their index in
 * TAB_IDS. selectTab creates a page's fragment only the first time that tab is chosen; after that
 * it shows the chosen fragment and hides the others, committing at once. The current tab survives
 * recreation through saved state, and an incoming intent can switch tabs. A separate classes
 * button offers two class pages. Activity results are forwarded to every fragment, and
 * service-note notifications update the Me page's unread badge.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.brinotro.xdddev.yuan.views.GuidePopupView;

/**
 * 首页：底部标签栏切换管理、通讯录、论坛、发现和我五个页面；其中的“班级”打开班级列表或班级分类
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /** 要显示的标签页（int，TAB_IDS 中的序号） */
    public static final String EXTRA_TAB = "com.brinotro.xdddev.home.tab";
    /**
     * Index of the manage tab in TAB_IDS, and the default when no tab is requested.
     */
    public static final int TAB_MANAGE = 0;
    /**
     * Index of the forum tab in TAB_IDS.
     */
    public static final int TAB_FORUM = 2;
    private static final int[] TAB_IDS = {R.id.home_tab_manage, R.id.home_tab_contacts,
            R.id.home_tab_forum, R.id.home_tab_discovery, R.id.home_tab_me};

    /**
     * Starts at -1 so the first selectTab call, including after recreation, is never skipped as a
     * repeat.
     */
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
        // Called on every creation, including recreation.
        checkStorageSpace();
        findViewById(R.id.home_tab_classes).setOnClickListener(this);
        if (savedInstanceState == null) {
            // The first-time prompts run only on a fresh start, not when the activity is rebuilt
            // from saved state.
            showFirstTime(getIntent());
        }
    }

    /**
     * 注册幼儿园后第一次进入首页：提示扫码导入园通讯录（同管理页的导入园通讯录，但不是从管理页扫码，
     * 确认后 ScanFinishConfirmActivity 回到首页）；导入后显示通讯录
     */
    private void showFirstTime(Intent intent) {
        if (intent.getBooleanExtra("com.brinotro.xdd.yuan.first.import", false)) {
            // Switches to the contacts tab, index 1, right after onCreate selected the requested
            // one.
            selectTab(1);
        } else if (intent.getBooleanExtra("com.brinotro.xdd.yuan.first.signin", false)) {
            final GuidePopupView guide = new GuidePopupView(this);
            guide.setFirstSignContent(getString(R.string.edit_kindergarten_scan_code_text),
                    getString(R.string.edit_kindergarten_scan_code), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            guide.closeMenu();
                            startActivity(new Intent(HomeActivity.this, ScanCodeCaptureActivity.class));
                        }
                    });
            // 首页窗口显示以后才能弹出
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    guide.showMenu();
                }
            });
        }
    }

    /** 班级：班级列表（学校和班级的动态、已归档班级）或班级分类（家长分享和各班动态） */
    private void chooseClassesPage() {
        String[] items = {getString(R.string.class_list_title_text), getString(R.string.edit_kindergarten_kinds)};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the class list. Any other choice opens the classification page.
                startActivity(new Intent(HomeActivity.this,
                        which == 0 ? ClassListActivity.class : ClassificationActivity.class));
            }
        }).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra(EXTRA_TAB)) {
            // The current tab is the fallback, so an extra without a usable value leaves the
            // selection unchanged.
            selectTab(intent.getIntExtra(EXTRA_TAB, mCurrentTab));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BaseActivity 不在首页提示离线，由首页自己提示
        if (XddApp.offlineModePrompted) {
            // Prompts only when the app-wide offline flag is set.
            offlinePrompt();
        }
    }

    /** 首页显示时消耗小秘书的新动态：记入未读数，更新“我”页的角标 */
    @Override
    protected boolean onNotificationReceived(PushNotification notification) {
        if (notification.type != PushNotification.TYPE_SERVICE_NOTE) {
            return false;
        }
        // Adds the notification's count to the stored unread total, for example 3 stored plus 2
        // received gives 5.
        DictionaryDao.setServiceNoteCount(DictionaryDao.getServiceNoteUnreadCount() + notification.count);
        // The Me page is tab index 4, so its tag is tab4. It is null until that tab has been
        // opened once.
        MeFragment me = (MeFragment) getSupportFragmentManager().findFragmentByTag("tab4");
        if (me != null) {
            me.updateUnread(-1);
        }
        // Returns true only for service notes after counting them. Every other type returns false
        // without changes.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, which reselects this tab.
        outState.putInt(EXTRA_TAB, mCurrentTab);
    }

    @Override
    public void onClick(View v) {
        // The classes button is not one of TAB_IDS, so the loop below matches nothing for it and
        // the tab stays unchanged.
        if (v.getId() == R.id.home_tab_classes) {
            chooseClassesPage();
        }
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
        // A fragment is created only for the selected index when its tag is not found. Existing
        // fragments are shown or hidden, and tabs that were never opened stay absent.
        for (int i = 0; i < TAB_IDS.length; i++) {
            Fragment fragment = fm.findFragmentByTag("tab" + i);
            if (fragment == null && i == tab) {
                fragment = newTabFragment(i);
                // Only an index outside 0 to 4 gives null. In that case nothing is added, but
                // every existing page is still hidden.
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
        // 立即执行：紧接着再选标签页（如第一次导入后显示通讯录）时才能找到并隐藏这一页
        ft.commitNow();
        // Updated only after the commit, so the repeat check at the top compares against the tab
        // actually shown.
        mCurrentTab = tab;
    }

    /**
     * 标签页的 Fragment，由各自的 newInstance() 创建：0 ManageFragment、1 ContactsFragment、
     * 2 ForumFragment、3 newadd.fragment.DiscoveryFragment、4 MeFragment；其他编号返回 null。
     */
    private Fragment newTabFragment(int tab) {
        if (tab == TAB_MANAGE) {
            return ManageFragment.newInstance();
        }
        if (tab == 1) {
            return ContactsFragment.newInstance();
        }
        if (tab == TAB_FORUM) {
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
        // Forwards the result to every attached fragment, hidden ones included, and each fragment
        // decides whether the request code is its own.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the home screen exits the app instead of only finishing this activity.
        ExitApp();
    }
}

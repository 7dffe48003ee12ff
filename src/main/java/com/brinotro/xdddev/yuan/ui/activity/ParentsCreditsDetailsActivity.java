/*
 * Shows one parent's credit records for the period chosen by the flag extra, with paging on
 * load-more. load(page) requests a page through CreditsProtocol, and on success stores that page
 * in mPage, so the next load-more asks for mPage+1. Page 0 replaces the adapter data, while later
 * pages are passed with false. Load-more stays on only while pages come back with at least 10
 * rows, and an empty adapter swaps the list for the no-record view.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.CreditsDetailsData;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.CreditsProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.CreditsDetailAdapter;
import com.brinotro.xdddev.yuan.views.PullToRefreshListView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.List;

/**
 * 一位家长在家长积分榜所选时段（flag：1 今日，5 本学期，4 本月，3 本周，2 总计）的积分记录，可加载更多
 */
public class ParentsCreditsDetailsActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /** credits_detail_array 中各项对应的积分类型 */
    private static final int[] TYPES = {1, 5, 4, 3, 2};

    /**
     * Comes from the String extra; if it is missing or no stored user matches it, the activity
     * finishes.
     */
    private String mUserId;
    private int mType;
    private int mPage;
    private CreditsDetailAdapter mAdapter;
    private PullToRefreshListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_detail_activity);
        mUserId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        // Defaults to 1 when no flag extra is given.
        mType = getIntent().getIntExtra("com.brinotro.xdddev.yuan.flag", 1);
        User user = mUserId == null ? null : UserDao.getUserByIdIfExist(mUserId);
        if (mInitViewFail || user == null) {
            finish();
            return;
        }
        String[] titles = getResources().getStringArray(R.array.credits_detail_array);
        // The title starts as the first array entry, and the loop picks the entry whose TYPES
        // value equals mType. For example, mType 4 is at index 2, so titles[2] is used; an unknown
        // type keeps titles[0].
        curTitle = titles[0];
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == mType) {
                curTitle = titles[i];
            }
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.point_details_title);
        bar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, 0, null, 0);
        bar.setTitleActionBarListener(this);
        ImageLoader.loadUserIcon((ImageView) findViewById(R.id.point_detail_user_icn), this, user);
        ((TextView) findViewById(R.id.point_detail_user_name)).setText(user.getFullName());

        mListView = (PullToRefreshListView) findViewById(R.id.point_details_list);
        mAdapter = new CreditsDetailAdapter();
        mListView.setAdapter(mAdapter);
        // Pull-to-refresh is turned off, which is why onRefresh is empty; only load-more is used.
        mListView.setPullRefreshEnable(false);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // mPage holds the last page that loaded successfully, so a failed load-more
                // requests the same page again next time.
                load(mPage + 1);
            }
        });
        load(0);
    }

    private void load(final int page) {
        final CreditsProtocol protocol = CreditsProtocol.getCreditsDetails(mUserId, mType, page, -1, false);
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();
                // Stops the footer's loading state in every outcome, including errors.
                mListView.stopLoadMore();
                if (code != 0) {
                    onException(code, e, -1);
                    return;
                }
                List<CreditsDetailsData> rows = protocol.getTeacherCreditsDetailsData();
                // Updated only on success.
                mPage = page;
                mAdapter.setAdapterData(rows, page == 0);
                mAdapter.notifyDataSetChanged();
                // 不满一页说明没有更多了
                mListView.setPullLoadEnable(rows.size() >= 10);
                // Checks the adapter's total, not this page alone, so an empty later page does not
                // hide rows loaded earlier.
                boolean none = mAdapter.getCount() == 0;
                findViewById(R.id.point_detail_none_record).setVisibility(none ? View.VISIBLE : View.GONE);
                mListView.setVisibility(none ? View.GONE : View.VISIBLE);
            }
        });
        startProgressBar(R.string.main_menu_processing_loading, task);
        // The task is both shown with the progress bar and registered with the base activity.
        registerThread(task);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

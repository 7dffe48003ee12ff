/*
 * Shows one user's credit detail records for a chosen type code, loaded page by page into a
 * pull-to-refresh list. The title menu, the load-more gesture and the completion callback share
 * mCurPage, mCleanData and mIsLoadMore. A menu change resets the page and asks for the list to be
 * replaced. Load-more raises the page and appends. getDailyPoints interrupts any load still
 * running and undoes its flag and page changes. Each call starts a fresh LoadDataTask, whose
 * execute fetches a page into mPointDatas on a TaskUtil worker. Its callback then hands those rows
 * to the adapter, updates the visible views and clears the shared list.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.CreditsDetailsData;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.CreditsProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.activity.bases.MagicMenuBaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.CreditsDetailAdapter;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.widget.MagicMenu;
import com.brinotro.xdddev.yuan.ui.widget.TitleBarPopupWindow;
import com.brinotro.xdddev.yuan.views.PullToRefreshListView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditsDetailsActivity extends MagicMenuBaseActivity {

    private ImageView imageTrack;

    private String[] mCreditsType;

    private RelativeLayout mView;

    private TextView mTv_userName;

    private ImageView mIv_userIcn;

    /**
     * Menu label to type code, used when the user picks a new menu entry.
     */
    private Map<String, Integer> mMenuDatasMap = new HashMap<String, Integer>();

    /**
     * Reverse of mMenuDatasMap, type code to menu label, used to find the title for the type
     * passed in by the caller.
     */
    private Map<Integer, String> mMenuMap = new HashMap<Integer, String>();

    /**
     * Menu label to its index in the title menu, so the entry for the incoming type can be
     * preselected.
     */
    private Map<String, Integer> mPositionMap = new HashMap<String, Integer>();

    private PullToRefreshListView mListView;

    private TextView mTv_none;

    private CreditsDetailAdapter mAdapter;

    private TaskUtil.TaskThread mLoadLocalDataTask;

    private List<CreditsDetailsData> mPointDatas = new ArrayList<CreditsDetailsData>();

    private String mUserID;

    /**
     * 加载数据的页数
     */
    private int mCurPage = 0;

    /**
     * 是否清除之前的数据
     */
    private boolean mCleanData = false;

    /**
     * 是否在加载更多
     */
    private boolean mIsLoadMore = false;

    /**
     * Index of the menu entry highlighted when initTitleMenu builds the menu.
     */
    private int position;

    private boolean mIsFromMyCredits = false;

    /**
     * 点评纪录类型，这里的值是1、5、4、3、2，默认值为1
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_detail_activity);
        Bundle bundle = getIntent().getExtras();
        User user = null;
        if (bundle != null) {
            mUserID = bundle.getString("com.brinotro.xdddev.yuan.String");
            // 默认为1
            mType = bundle.getInt("com.brinotro.xdddev.yuan.flag", 1);
            if (mUserID != null) {
                user = UserDao.getUserByID(mUserID);
            }
        }
        // The screen needs a stored user for the header; a missing id or an unknown user closes it
        // before any views are set up.
        if (user == null) {
            finish();
            return;
        }

        initStringRes();
        // Must run after initStringRes because it reads labels from mMenuMap.
        getMenuPosition();
        mTitleActionBar = getTitleActionBar(R.id.point_details_title);
        if (mTitleActionBar == null) {
            mTitleActionBar = (TitleActionBar) findViewById(R.id.point_details_title);
        }
        // Relies on mType being one of the five codes put into mMenuMap. Example: type 3 gives
        // label mCreditsType[3] and menu position 3.
        if (mType > 0) {
            curTitle = mMenuMap.get(mType);
            position = mPositionMap.get(curTitle);
        }

        mTitleActionBar.setTitleActionBar(1, getString(R.string.common_back), preTitlePicId, curTitle,
                getString(R.string.credits_reg));
        initTitleMenu(R.id.point_details_title, mCreditsType, new TitleBarPopupWindow.MenuItemOnClickListener() {
            @Override
            public void onClick(MagicMenu menu, String menuItem, int position) {
                String titleName = mCreditsType[position];
                if (titleName != null && titleName.length() > 0) {
                    curTitle = titleName;
                    mType = mMenuDatasMap.get(curTitle);
                    mTitleActionBar.setMiddleText(titleName);
                    // A new type starts again from the first page.
                    mCurPage = 0;
                    // 类型为1时不需要显示更多，其他情况下都要显示
                    if (mType == 1) {
                        mListView.setPullLoadEnable(false);
                    } else {
                        mListView.setPullLoadEnable(true);
                    }
                    getDailyPoints();
                    // Set after getDailyPoints because that method clears mCleanData when it
                    // interrupts a running load. Setting it afterwards keeps the flag on, so this
                    // new load replaces the list.
                    mCleanData = true;
                }
            }
        }, position);
        mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
            @Override
            public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
                if (clicked == TitleActionBar.TitleButton.LEFT) {
                    onBackPressed();
                } else if (clicked == TitleActionBar.TitleButton.MIDDLE) {
                    mTitleActionBar.showMenu();
                } else if (clicked == TitleActionBar.TitleButton.RIGHT) {
                    startWebViewActivity();
                    mTitleActionBar.hideMenu();
                }
            }
        });

        imageTrack = (ImageView)findViewById(R.id.credits_details_track);
        mView = (RelativeLayout)findViewById(R.id.point_detail_desc);
        mTv_userName = (TextView)findViewById(R.id.point_detail_user_name);
        mIv_userIcn = (ImageView)findViewById(R.id.point_detail_user_icn);
        ImageLoader.loadUserIcon(mIv_userIcn, this, user);
        EmotionManager.dealContent(mTv_userName,user.getFullName());
        mView.setVisibility(View.VISIBLE);

        mTv_none = (TextView)findViewById(R.id.point_detail_none_record);
        mListView = (PullToRefreshListView)findViewById(R.id.point_details_list);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            // Left empty because pull-to-refresh is turned off below; only load-more is used.
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Allows one load-more at a time. The flag is set after the call because, if it
                // were already true, getDailyPoints would undo the page increment just made when
                // interrupting an older task.
                if (!mIsLoadMore) {
                    mCurPage++;
                    getDailyPoints();
                    mIsLoadMore = true;
                }
            }
        });
        mAdapter = new CreditsDetailAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setPullRefreshEnable(false);

        // 类型为1时不需要显示更多，其他情况下都要显示
        if (mType == 1) {
            mListView.setPullLoadEnable(false);
        } else {
            mListView.setPullLoadEnable(true);
        }
        // The first load replaces the adapter contents instead of appending to them.
        mCleanData = true;
        getDailyPoints();

    }

    private void initStringRes() {
        mCreditsType = XddApp.context.getResources().getStringArray(R.array.credits_detail_array);
        mMenuDatasMap.put(mCreditsType[0], 1);
        mMenuMap.put(1, mCreditsType[0]);
        mMenuDatasMap.put(mCreditsType[1], 5);
        mMenuMap.put(5, mCreditsType[1]);
        mMenuDatasMap.put(mCreditsType[2], 4);
        mMenuMap.put(4, mCreditsType[2]);
        mMenuDatasMap.put(mCreditsType[3], 3);
        mMenuMap.put(3, mCreditsType[3]);
        mMenuDatasMap.put(mCreditsType[4], 2);
        mMenuMap.put(2, mCreditsType[4]);
    }

    /**
     * Maps each type code's label to its menu index: code 1 to 0, 5 to 1, 4 to 2, 3 to 3 and 2 to
     * 4, matching the array order used in initStringRes.
     */
    private void getMenuPosition() {
        String todayString = mMenuMap.get(1);
        String weekString = mMenuMap.get(3);
        String monthString = mMenuMap.get(4);
        String termString = mMenuMap.get(5);
        String totalString = mMenuMap.get(2);
        mPositionMap.put(todayString, 0);
        mPositionMap.put(totalString, 4);
        mPositionMap.put(weekString, 3);
        mPositionMap.put(monthString, 2);
        mPositionMap.put(termString, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void startWebViewActivity() {

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.flag", 2);
        startActivityWithTitle(intent, curTitle, curTitlePicId);

    }

    /**
     * 获取用户点评记录
     */
    private void getDailyPoints() {
        // A load that is still running is interrupted. If it was a load-more, its page never
        // arrived, so mCurPage steps back, for example from 2 to 1. The clamp keeps it at 0 when a
        // menu change has already reset it.
        if (mLoadLocalDataTask != null && mLoadLocalDataTask.isAlive() && !mLoadLocalDataTask.isCancelled()) {
            mLoadLocalDataTask.interrupt();
            if (mIsLoadMore) {
                mIsLoadMore = false;
                mCurPage = mCurPage > 0 ? mCurPage - 1 : 0;
            }
            if (mCleanData) {
                mCleanData = false;
            }
        }
        // Each call builds its own task, so the worker thread and its completion callback belong
        // together.
        LoadDataTask task = new LoadDataTask();
        mLoadLocalDataTask = TaskUtil.executeProtocol(task, task.mOnDataLoadDone);
        registerThread(mLoadLocalDataTask);
        startProgressBar(R.string.main_menu_processing_loading, mLoadLocalDataTask);
    }

    private class LoadDataTask extends AbstractTask {


        public TaskUtil.ProtocolCompletion mOnDataLoadDone = new TaskUtil.ProtocolCompletion() {
			
			@Override
			public void onComplete(int errorCode, XddException e) {
				if (errorCode == 0) {
					// The rows are handed over with mCleanData, which the field comment describes
					// as deciding whether earlier rows are cleared.
					mAdapter.setAdapterData(mPointDatas, mCleanData);
					// With no rows, the header, track image and list are hidden and only the
					// empty-record text is shown.
					if (mAdapter.getCount() > 0) {
						mTv_none.setVisibility(View.GONE);
						mView.setVisibility(View.VISIBLE);
						imageTrack.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.VISIBLE);
					} else {
						mTv_none.setVisibility(View.VISIBLE);
						mView.setVisibility(View.GONE);
						imageTrack.setVisibility(View.GONE);
						mListView.setVisibility(View.GONE);
					}

					// A page with fewer than 10 rows is treated as the last one. For example, 7
					// rows turns load-more off. Type 1 never has load-more turned back on.
					if (mPointDatas.size() < 10) {
						mListView.setPullLoadEnable(false);
					} else if (mType != 1) {
						mListView.setPullLoadEnable(true);
					}

					mAdapter.notifyDataSetChanged();
					// After the first page of a new type, the flag is cleared and the list scrolls
					// to the top, so later load-more pages are appended.
					if (mCleanData) {
						mCleanData = false;
						mListView.setSelection(0);
					}
					if (mIsLoadMore) {
						mIsLoadMore = false;
					}

				} else {
					closeProgressBar();
					onException(errorCode, e, -1);
				}
				closeProgressBar();

				// Cleared so that rows from this load are not carried into the next completion.
				mPointDatas.clear();
			}
		};

        
        @Override
		public void execute() throws Exception {
        	// Fetches the page given by mCurPage for the current user and type; the last two
        	// arguments are passed as they stand.
        	CreditsProtocol protocol = CreditsProtocol.getCreditsDetails(mUserID,mType, mCurPage, -1,false);
			protocol.execute();
			// Replaces mPointDatas with the list the protocol returns, which the completion
			// callback then reads.
			mPointDatas = protocol.getTeacherCreditsDetailsData();
        }
    }
}

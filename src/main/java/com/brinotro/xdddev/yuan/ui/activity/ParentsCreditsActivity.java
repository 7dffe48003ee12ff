/*
 * Lists credits records for one credits category, chosen from the title-bar menu. onCreate reads a
 * user-type flag and, for type 4, a class id from the intent. It maps each menu title to a type
 * code and loads the first category. getTeacherCreditsList fetches on a task thread, hands the
 * results to the adapter and toggles between the list and an empty message. Rows open a detail
 * screen only for profiles that manage a school or are in charge of something.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.CreditsDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Credits;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.CreditsProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.activity.bases.MagicMenuBaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ParentsCreditsAdapter;
import com.brinotro.xdddev.yuan.ui.widget.MagicMenu;
import com.brinotro.xdddev.yuan.ui.widget.TitleBarPopupWindow;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentsCreditsActivity extends MagicMenuBaseActivity {

    /**
     * Buffer filled by the background task; on success it is copied into the adapter and then
     * cleared.
     */
    private List<Credits> mCreditses = new ArrayList<Credits>();

    private String mClassId;

    private ParentsCreditsAdapter mAdapter;

    private TaskUtil.TaskThread mLoadLocalDataTask;

    private TextView mTvCreditsNone;
    
    private String[] mCreditsTypeStr;
    private int mCreditsType;
    private int mUserType;
    /**
     * Class loaded for user type 4; its userId is the one whose credits are fetched.
     */
    private ClassEntity cls;
    private ListView mListView;
    
    // menu title -> credits type
    private Map<String,Integer> mMenuDatasMap = new HashMap<String,Integer>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits_activity);
        Bundle extras = getIntent().getExtras();
        // Defaults to 0 when there are no extras; only type 4 loads a class and fetches credits.
        mUserType = 0;
        if (extras != null) {
        	mUserType = extras.getInt("com.brinotro.xdddev.yuan.flag", 0);
			// Type 4 needs a non-empty class id, otherwise the screen closes.
			if (mUserType == 4) {
				mClassId = extras.getString("com.brinotro.xdddev.yuan.String");
				if (mClassId == null || mClassId.length() <= 0) {
					this.finish();
					return;
				}
				cls = ClassDao.getClassById(mClassId);
			}
		}
        // Must run before the title setup, which reads mCreditsTypeStr.
        initStringRes();
        curTitle = mCreditsTypeStr[0];
        // Type 1 is the code that initStringRes maps to the first title, so title and type agree
        // at start.
        mCreditsType = 1;
        mTitleActionBar = getTitleActionBar(R.id.credits_title);
        if (mTitleActionBar == null) {
        	mTitleActionBar = (TitleActionBar) findViewById(R.id.credits_title);
        }
    	mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId,
    			curTitle, getString(R.string.credits_reg));
    	initTitleMenu(R.id.credits_title, mCreditsTypeStr, new TitleBarPopupWindow.MenuItemOnClickListener() {
			@Override
			public void onClick(MagicMenu menu, String name, int position) {
				// The clicked title gives its type code, for example position 1 gives 5, and the
				// list is reloaded for it.
				String titleName = mCreditsTypeStr[position];
				if (titleName != null && titleName.length() > 0) {
					curTitle = titleName;
					mTitleActionBar.setMiddleText(titleName);
					mCreditsType = mMenuDatasMap.get(titleName);
					getTeacherCreditsList();
				}
			}
		}, 0);
        mTitleActionBar.setTitleActionBarListener(this);
		Profile profile = ProfileDao.getCurrent();
        mListView = (ListView) findViewById(R.id.lv_credits);
        mTvCreditsNone = (TextView) findViewById(R.id.credits_tv_none_credits_toast);
        mAdapter = new ParentsCreditsAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.GONE);
		// Row taps are wired only when the profile manages a school or has at least one chargeOf
		// entry.
		if (profile != null && (profile.isManagingSchool() || profile.chargeOf.size() > 0)) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                Credits credits = (Credits) mAdapter.getItem(position);
	                if (credits != null) {
	                    startCreditsActivity(credits.userId, mCreditsType);
	                }
	            }
	        });
		}
		getTeacherCreditsList();
    }

    /**
     * Maps array positions 0 to 4 to type codes 1, 5, 4, 3 and 2, so credits_array needs at least
     * five entries; a repeated title keeps the last code put.
     */
    private void initStringRes() {
		mCreditsTypeStr = getResources().getStringArray(R.array.credits_array);
		mMenuDatasMap.put(mCreditsTypeStr[0], 1);
		mMenuDatasMap.put(mCreditsTypeStr[1], 5);
		mMenuDatasMap.put(mCreditsTypeStr[2], 4);
		mMenuDatasMap.put(mCreditsTypeStr[3], 3);
		mMenuDatasMap.put(mCreditsTypeStr[4], 2);
	}
    @Override
    protected void onResume() {
    	super.onResume();
    }

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// LEFT goes back, MIDDLE opens the category menu, RIGHT opens the web view and hides the
		// menu.
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case MIDDLE:
			//弹出菜单
			mTitleActionBar.showMenu();
			break;
		case RIGHT:
			startWebViewActivity();
			mTitleActionBar.hideMenu();
			break;
		default:
			break;
		}
	}

    private void getTeacherCreditsList() {
        // Interrupts an earlier load that is not yet interrupted before starting a new one, such
        // as when categories are switched quickly.
        if (mLoadLocalDataTask != null && !mLoadLocalDataTask.isInterrupted()) {
            mLoadLocalDataTask.interrupt();
        }
        mLoadLocalDataTask = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {
            	// Only type 4 fetches; for other types the buffer stays empty, so a successful
            	// completion loads an empty list.
            	if (mUserType == 4) {
					CreditsProtocol.getKidCredits(cls.userId, mCreditsType).execute();
					mCreditses = CreditsDao.getAllCredits();
				}
            }

        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int statusCode, XddException exception) {
                if (statusCode == 0) {
                    // A copy is handed over, so clearing mCreditses next does not empty the
                    // adapter's data.
                    mAdapter.loadCreditsData(new ArrayList<Credits>(mCreditses));
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(0);
                    mCreditses.clear();
                } else if (statusCode == 403) {
                	activityToast.show(R.string.credits_record_view_failed_forbidden, Toast.LENGTH_LONG);
                	finish();
                } else {
                    onException(statusCode, exception, -1);
                }

                // Visibility follows the adapter's count, so after a failed load the rows from an
                // earlier load stay shown.
                if (mAdapter.getCount() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    mTvCreditsNone.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.GONE);
                    mTvCreditsNone.setVisibility(View.VISIBLE);
                }
                closeProgressBar();
            }
        });
        startProgressBar(R.string.main_menu_processing_loading, mLoadLocalDataTask);
    }

    /**
     * Passes the user id and type under the same extra keys that onCreate reads.
     */
    private void startCreditsActivity(String userId, int type) {
        Intent intent = new Intent(this, ParentsCreditsDetailsActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.String", userId);
        intent.putExtra("com.brinotro.xdddev.yuan.flag", type);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
    }

    private void startWebViewActivity() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.flag", 2);
        startActivityWithTitle(intent, curTitle, curTitlePicId);
    }

}

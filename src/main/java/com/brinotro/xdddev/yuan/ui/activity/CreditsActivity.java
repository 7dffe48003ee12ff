/*
 * Shows a ranked list of credit records for one credit category and lets the user switch
 * categories from the title bar menu. Each menu label maps to a numeric type code, and choosing
 * one stores the code in mCreditsType and reruns getTeacherCreditsList. That method runs the
 * matching CreditsProtocol on a TaskUtil worker and reads the rows back from CreditsDao. A
 * completion callback then fills the adapter and switches between the list and the empty-state
 * text. For school managers or the class view, tapping a row opens CreditsDetailsActivity with
 * that row's user id and the current type code.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.brinotro.xdddev.yuan.ui.adapter.CreditsAdapter;
import com.brinotro.xdddev.yuan.ui.widget.MagicMenu;
import com.brinotro.xdddev.yuan.ui.widget.TitleBarPopupWindow;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditsActivity extends MagicMenuBaseActivity {

	/**
	 * Filled by the background task and emptied after each successful completion, so it only
	 * carries the rows of one load over to the adapter.
	 */
	private List<Credits> mCreditses = new ArrayList<Credits>();

	private CreditsAdapter mAdapter;

	private ListView mListView;

	private TextView mTvCreditsNone;

	private String[] mCreditsTypeStr;

	private String mClassId;

	private ClassEntity cls;

	private TaskUtil.TaskThread mLoadLocalDataTask;

	/**
	 * Maps each menu label to the type code sent to the protocol and passed on to the details
	 * screen.
	 */
	private Map<String, Integer> mMenuDatasMap = new HashMap<String, Integer>();

	/**
	 * Starts at 1, the code of the first menu label, which is also the title shown on entry.
	 */
	private int mCreditsType = 1;

	/**
	 * Read from the flag extra: 1 and 2 choose which protocol the load runs, 4 requires a class
	 * id, and any other value runs no protocol.
	 */
	private int mUserType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits_activity);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mUserType = bundle.getInt("com.brinotro.xdddev.yuan.flag", 0);
			if (mUserType == 4) {
				mClassId = bundle.getString("com.brinotro.xdddev.yuan.String");
				// A class view without a class id cannot continue, so the activity closes before
				// any view is set up.
				if (mClassId == null || mClassId.length() <= 0) {
					finish();
					return;
				}
				cls = ClassDao.getClassById(mClassId);
			}
		}
		initStringRes();
		curTitle = mCreditsTypeStr[0];
		mCreditsType = 1;
		mTitleActionBar = getTitleActionBar(R.id.credits_title);
		if (mTitleActionBar == null) {
			mTitleActionBar = (TitleActionBar) findViewById(R.id.credits_title);
		}
		mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.credits_reg));
		initTitleMenu(R.id.credits_title, mCreditsTypeStr, new TitleBarPopupWindow.MenuItemOnClickListener() {
			@Override
			public void onClick(MagicMenu menu, String menuItem, int position) {
				String titleName = mCreditsTypeStr[position];
				if (titleName != null && titleName.length() > 0) {
					curTitle = titleName;
					mTitleActionBar.setMiddleText(titleName);
					// Example: tapping position 1 gives label mCreditsTypeStr[1], which maps to
					// code 5, and the list reloads with that code.
					mCreditsType = mMenuDatasMap.get(titleName);
					getTeacherCreditsList();
				}
			}
		}, 0);
		mTitleActionBar.setTitleActionBarListener(this);

		Profile profile = ProfileDao.getCurrent();

		mListView = (ListView) findViewById(R.id.lv_credits);
		mTvCreditsNone = (TextView) findViewById(R.id.credits_tv_none_credits_toast);
		if (profile != null) {
			mAdapter = new CreditsAdapter(this, profile.isManagingSchool());

		} else {
			mAdapter = new CreditsAdapter(this, false);
		}
		mListView.setAdapter(mAdapter);
		// Stays hidden until the first completion decides between the list and the empty-state
		// text.
		mListView.setVisibility(View.GONE);
		// Row taps are only wired for school managers or the class view (type 4); other users see
		// a list that cannot be tapped.
		if ((profile != null && profile.isManagingSchool()) 
		        || mUserType == 4) {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Credits credits = (Credits)mAdapter.getItem(position);
					if (credits != null) {
						startCreditsActivity(credits.userId, mCreditsType);
					}
				}
			});
		}
		getTeacherCreditsList();
	}

	/**
	 * Positions 0 to 4 of the array map to codes 1, 5, 4, 3 and 2, so the array needs at least
	 * five entries. CreditsDetailsActivity uses the same order for its own array.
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
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			startWebViewActivity();
			mTitleActionBar.hideMenu();
			break;
		case MIDDLE:
			mTitleActionBar.showMenu();
			break;
		default:
			break;
		}

	}

	private void getTeacherCreditsList() {
		// An earlier load that is still pending is interrupted, so only the latest menu choice
		// fills the list.
		if (mLoadLocalDataTask != null && !mLoadLocalDataTask.isInterrupted()) {
			mLoadLocalDataTask.interrupt();
		}
		mLoadLocalDataTask = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				if (mUserType == 1) {
					CreditsProtocol protocol = CreditsProtocol.getTeacherCredits(mCreditsType);
					protocol.execute();
					mCreditses = CreditsDao.getAllCredits();

				} else if (mUserType == 2) {
					CreditsProtocol protocol = CreditsProtocol.getClassCredits(mCreditsType);
					protocol.execute();
					mCreditses = CreditsDao.getAllCredits();
				}
				
			}

		}, new TaskUtil.ProtocolCompletion() {

			@Override
			public void onComplete(int errorCode, XddException e) {
				if (errorCode == 0) {
					// A copy is passed so that clearing mCreditses a few lines later does not
					// empty the rows just given to the adapter.
					mAdapter.loadCreditsData(new ArrayList<Credits>(mCreditses));
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(0);
					mCreditses.clear();
				} else if (errorCode == 403) {
					// A 403 result shows a toast and closes the screen rather than staying on an
					// unusable list.
					activityToast.show(R.string.credits_record_view_failed_forbidden, 1);
					finish();
				} else {
					onException(errorCode, e, -1);
				}

				// Runs after every outcome, so on failure the view reflects whatever rows the
				// adapter already held.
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
	 * Both extras are read back by CreditsDetailsActivity, which turns the type code into its own
	 * menu label and position.
	 */
	private void startCreditsActivity(String userId, int type) {
		Intent i = new Intent(CreditsActivity.this, CreditsDetailsActivity.class);
		i.putExtra("com.brinotro.xdddev.yuan.String", userId);
		i.putExtra("com.brinotro.xdddev.yuan.flag", type);
		startActivityWithTitle(i, curTitle, curTitlePicId);
	}

	private void startWebViewActivity() {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("com.brinotro.xdddev.yuan.flag", 2);
		startActivityWithTitle(intent, curTitle, curTitlePicId);
	}
}

/*
 * Lets the user pick forum members in one of three scopes: a school-wide list of classes, the
 * members of one class, or all staff. From the school scope, this same activity is reopened in
 * class or staff scope with request code 70, and the list it returns is merged into a selection
 * map keyed by class user id. On confirm, the school scope either returns that map or, when the
 * upload flag is set, posts it to the forum and returns a result count. The class and staff scopes
 * return one list plus a select-all flag, after a background load that mOnDataLoaded turns into
 * adapter sections.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.ForumMembersProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.AbstractSectionSelectAdapter;
import com.brinotro.xdddev.yuan.ui.adapter.ForumAddMemberAbstractAdapter;
import com.brinotro.xdddev.yuan.ui.adapter.ForumAddMemberAdapterClassScope;
import com.brinotro.xdddev.yuan.ui.adapter.ForumAddMemberAdapterSchoolScope;
import com.brinotro.xdddev.yuan.ui.adapter.ForumAddMembersAdapterStaff;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ForumAddMembersActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	
	/**
	 * Scope codes are passed under the Type extra; if the extra is absent, onCreate treats the
	 * screen as school scope.
	 */
	public static final int TYPE_SCOPE_SCHOOL = 1;
	public static final int TYPE_SCOPE_CLASS = 2;
	public static final int TYPE_SCOPE_STAFF = 3;
	
	/**
	 * Carries the school-scope map from group key (class user id or "allStaff") to selected ids,
	 * both into and out of this screen.
	 */
	public static final String EXTRA_SELECTED_MAP = "com.brinotro.xdddev.forum_add_members.selected_map";
	/**
	 * Carries one group's selected ids, used by the class and staff scopes and by the result sent
	 * back to the parent screen.
	 */
	public static final String EXTRA_SELECTED_LIST = "com.brinotro.xdddev.forum_add_members.selected_list";
	
	private ListView mListView;
	private TextView mEmptyText;
	private int mType;
	private String mForumId;
	/**
	 * Key under which this screen's selection is stored in the adapter's map; in staff scope it is
	 * always "allStaff".
	 */
	private String mClassUserId;
	/**
	 * When true, confirming in school scope uploads the selection instead of returning it, so a
	 * forum id is required.
	 */
	private boolean mIsUploadWhenDone;
	private ForumAddMemberAbstractAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_add_members_activity);
		
		Bundle extras = this.getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		
		mIsUploadWhenDone = extras.getBoolean("com.brinotro.xdddev.yuan.flag", false);
		mForumId = extras.getString("com.brinotro.xdddev.yuan.String");		
		// Uploading needs a forum id, so the screen closes at once if the flag is set without a
		// non-empty id.
		if ( mIsUploadWhenDone && (mForumId == null || mForumId.length() <= 0) ) {
			finish();
			return;
		} 

		mType = extras.getInt("com.brinotro.xdddev.yuan.Type", TYPE_SCOPE_SCHOOL);
		mClassUserId = extras.getString("com.brinotro.xdd.medal_grid.class_user_id");
		// Class scope cannot work without a class user id; staff scope replaces any given id with
		// "allStaff", the same key chooseStaff reads and the school click handler recognizes.
		if (mType == TYPE_SCOPE_CLASS && (mClassUserId == null || mClassUserId.length() <= 0)) {
			finish();
			return;
		} else if (mType == TYPE_SCOPE_STAFF) {
			mClassUserId = "allStaff";
		}
		
		// curTitle is inherited; getTitleText returns null only for an unknown type, so this also
		// ends the screen before the adapter switch sees a bad type.
		curTitle = getTitleText();
		if (curTitle == null) {
			finish();
			return;
		}
		TitleActionBar titleActionBar = (TitleActionBar)this.findViewById(R.id.title_bar);
		titleActionBar.setTitleActionBar(1, this.getString(R.string.common_cancel), 
                -1, curTitle, this.getString(R.string.common_ok));
		titleActionBar.setTitleActionBarListener(this);
		
		mEmptyText = (TextView)this.findViewById(R.id.forum_member_add_empty);
		mListView = (ListView)this.findViewById(R.id.forum_member_add_list);
				
		switch (mType) {
		case TYPE_SCOPE_SCHOOL:
			mAdapter = new ForumAddMemberAdapterSchoolScope(this);
			mAdapter.setOnAccessibleItemClickListener(new AbstractSectionSelectAdapter.OnAccessibleItemClickListener() {				
				@Override
				public void onItemClicked(View v, AbstractSectionSelectAdapter.Item item, int position) {
					// The school list mixes one staff row, whose id is "allStaff", with class
					// rows, whose ids are class user ids.
					if ( ((String)item.getId()).equals("allStaff") ) {
						chooseStaff();
					} else {
						chooseClassMembers((String)item.getId());
					}
				}
			});
			break;
		case TYPE_SCOPE_CLASS:
			mAdapter = new ForumAddMemberAdapterClassScope(this, mClassUserId);
			break;
		case TYPE_SCOPE_STAFF:
			mAdapter = new ForumAddMembersAdapterStaff(this);
			break;
		default:
			finish();
			return;
		}
		
		// School scope restores the whole map, while the other scopes restore a single list filed
		// under mClassUserId.
		if (mType == TYPE_SCOPE_SCHOOL) {
			@SuppressWarnings("unchecked")
			Map<String, List<String>> map = (Map<String, List<String>>)extras.getSerializable(EXTRA_SELECTED_MAP);
			mAdapter.setSelection(map);
		} else {
			List<String> list = extras.getStringArrayList(EXTRA_SELECTED_LIST);
			mAdapter.setSelection(mClassUserId, list);
		}
		
		mListView.setAdapter(mAdapter);
		// Loading starts only after the adapter is attached, because the shared completion builds
		// sections on mAdapter.
		loadListData();
	}
	
	private String getTitleText() {
		String rv = null;
		switch(mType) {
		case TYPE_SCOPE_SCHOOL:
				rv = getString(R.string.forum_members_add_title);
				break;
		case TYPE_SCOPE_CLASS: {
				ClassEntity cls = ClassDao.getClassByUserId(mClassUserId);
				// Falls back to the generic title when the class is not found locally.
				rv = cls != null ? cls.name : getString(R.string.forum_members_add_title);
				break;
			}
		case TYPE_SCOPE_STAFF:
				rv = getString(R.string.forum_members_add_all_staffs);
				break;
		}
		return rv;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Code 70 is the request code used by both chooseClassMembers and chooseStaff.
	    if ( requestCode == 70 ) {
            if ( resultCode == RESULT_CANCELED || data == null ) return;
            
            Bundle extras = data.getExtras();
            String classUserId = extras.getString("com.brinotro.xdd.medal_grid.class_user_id");
            List<String> added = extras.getStringArrayList(EXTRA_SELECTED_LIST);
            boolean isSelectedAll = extras.getBoolean("com.brinotro.xdddev.yuan.flag", false);
            
            // When the child reports select-all, the ids it sent are dropped and an empty list is
            // stored for that key.
            if ( added != null && isSelectedAll ) {
            	// selected all members, so clear it.
            	added.clear();
            }
            
            // added is null when the child sent no list, which happens when its selection was
            // empty.
            mAdapter.setSelection(classUserId, added);
            mAdapter.notifyDataSetChanged();
        } else {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	private void chooseClassMembers(String classUserId) {
        Intent si = new Intent(this, ForumAddMembersActivity.class);
        si.putExtra("com.brinotro.xdddev.yuan.Type", TYPE_SCOPE_CLASS);
        si.putExtra("com.brinotro.xdd.medal_grid.class_user_id", classUserId);
        si.putExtra("com.brinotro.xdddev.yuan.String", mForumId);
        si.putExtra("com.brinotro.xdddev.yuan.flag", mIsUploadWhenDone);
        // get returns null when this class has no selection yet, so the child opens with nothing
        // preselected.
        si.putStringArrayListExtra(EXTRA_SELECTED_LIST, (ArrayList<String>) mAdapter.getSelected().get(classUserId));
        startActivityForResult(si, 70);
    }
	
	private void chooseStaff() {
        Intent si = new Intent(this, ForumAddMembersActivity.class);
        si.putExtra("com.brinotro.xdddev.yuan.Type", TYPE_SCOPE_STAFF);
        si.putExtra("com.brinotro.xdddev.yuan.String", mForumId);
        si.putExtra("com.brinotro.xdddev.yuan.flag", mIsUploadWhenDone);
        si.putStringArrayListExtra(EXTRA_SELECTED_LIST, (ArrayList<String>) mAdapter.getSelected().get("allStaff"));
        startActivityForResult(si, 70);
    }
	
	@Override
	public void onBackPressed() {
		// An explicit cancel makes the parent's onActivityResult return without touching its
		// selection.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	/**
	 * Only school scope builds JSON; any other type returns null.
	 */
	private JSONObject buildJSONResult() {
		JSONObject rv = null;
		switch(mType) {
		case TYPE_SCOPE_SCHOOL:
				rv = ForumMembersProtocol.buildDataParamsFromMap(mAdapter.getSelected());
				break;
		}
		return rv;
	}
	
	private void uploadResult(JSONObject params) {
		// Declared final so the completion can read the result count after the request ends.
		final ForumMembersProtocol protocol = ForumMembersProtocol.getAddMemberProtocol(mForumId, params.toString());
		TaskUtil.TaskThread task = TaskUtil.executeProtocol(protocol,
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int resultCode, XddException exception) {
						closeProgressBar();
						// Zero means success and returns the count under the Int extra; 403 also
						// sends the user to the forum screen, and codes other than 0, 404, 403 and
						// 400 go to onException.
						if (0 == resultCode) {
							Intent extras = new Intent();
							extras.putExtra("com.brinotro.xdddev.yuan.Int", protocol.getResultCount());
							setResult(RESULT_OK, extras);
							finish();
						} else if ( 404 == resultCode ) {
							activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
						} else if ( 403 == resultCode ) {
							activityToast.show(getString(R.string.forum_error_not_forum_member), Toast.LENGTH_SHORT);
							startForumActivity();
						} else if ( 400 == resultCode ) {
							activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
						} else {
							onException(resultCode, exception, -1);
						}
					}
		});
		startProgressBar(R.string.common_processing, task);
	}
	
	private void done() {
		if ( mType == TYPE_SCOPE_SCHOOL) {
			if (mIsUploadWhenDone) {
				JSONObject data = buildJSONResult();
				if (data != null) {
					uploadResult(data);
				}
			} else {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_SELECTED_MAP, (Serializable)mAdapter.getSelected());
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (mType == TYPE_SCOPE_CLASS || mType == TYPE_SCOPE_STAFF) {
			Intent i = new Intent();
			i.putExtra("com.brinotro.xdd.medal_grid.class_user_id", mClassUserId);
			
			// The list is copied before the pseudo-ids "all_parents" and "all_teachers" are
			// removed, so the adapter's own list stays unchanged.
			List<String> list = mAdapter.getSelected().get(mClassUserId);
			if ( list != null && list.size() > 0 ) {
				ArrayList<String> newList = new ArrayList<String>(list);
				newList.remove("all_parents");
				newList.remove("all_teachers");
				
				i.putStringArrayListExtra(EXTRA_SELECTED_LIST, newList);
			}
			// The parent uses this flag to replace the returned ids with an empty list.
			i.putExtra("com.brinotro.xdddev.yuan.flag", mAdapter.isSelectedAll());
			setResult(RESULT_OK, i);
			finish();
		} else {
			onBackPressed();
		}
	}
	
	private void fetchClasses() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
				ClassProtocol.getFetchClassBySchoolProtocol(AccountDao.getCurrentSchoolId()),
				mOnDataLoaded);
		startProgressBar(R.string.common_processing, thread);
	}
	
	private void loadListData() {
		if ( mType == TYPE_SCOPE_SCHOOL ) {
			fetchClasses();
		} else if ( mType == TYPE_SCOPE_CLASS || mType == TYPE_SCOPE_STAFF ) {
			fetchClassUsers();
		} else {
			finish();
		}
	}
	
	private void fetchClassUsers() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {			
			@Override
			public void execute() throws Exception {
				// Staff are fetched in both class and staff scopes, then students are fetched for
				// the local class that matches mClassUserId.
				UserProtocol.getSchoolStaffProtocol().execute();
				ClassEntity ce = ClassDao.getClassByUserId(mClassUserId);
				// If no class matches mClassUserId (the staff scope), only the staff are fetched,
				// and the completion still builds sections from local data.
				if ( ce == null ) {
					return;
				}
				StudentProtocol.getFetchAllProtocol(ce.id).execute();
			}
		}, mOnDataLoaded);
		startProgressBar(R.string.common_processing, thread);
	}
	
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton buttonId) {
		switch(buttonId) {
		case LEFT:
				// The left button cancels and the right button confirms.
				onBackPressed();
				break;
		case RIGHT:
				done();
				break;
		}
		
	}
	
	/**
	 * Both loads share this completion; it checks neither resultCode nor exception, so a failed
	 * fetch still builds sections, and a count of zero shows the empty text instead of the list.
	 */
	private TaskUtil.ProtocolCompletion mOnDataLoaded = new TaskUtil.ProtocolCompletion() {
		@Override
		public void onComplete(int resultCode, XddException exception) {
			closeProgressBar();
			
			int sectionCount = mAdapter.buildSections();
            if ( sectionCount > 0 ) {
                mEmptyText.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            } else {
                mEmptyText.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
		}
	};
	
}

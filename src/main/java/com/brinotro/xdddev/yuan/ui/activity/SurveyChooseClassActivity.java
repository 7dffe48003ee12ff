/*
 * Lets the user pick one or more classes for a survey and returns their class user ids, or only
 * the whole-school marker. onCreate restores the incoming selection and reads classes from the
 * local store. Only when none are stored does it fetch them from the server, reloading on success.
 * Row clicks edit mSelected under the rules in the click listener, and updateViews keeps the empty
 * label, the OK button and the check boxes in step with it.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择调查的班级（可多选）。能发全园动态的人第一行是“全园/全部学生”，选中它时结果为 ["item_id_all_in_school"]，
 * 否则为选中班级的班级账号 id。传入、传出都在 "survey.class_id_list"。
 */
public class SurveyChooseClassActivity extends BaseActivity {

	private static final String EXTRA_CLASS_ID_LIST = "survey.class_id_list";
	private static final String ID_ALL = "item_id_all_in_school";

	private Profile mProfile;
	private TitleActionBar mTitleActionBar;
	private TextView mEmptyText;
	/** 行：班级账号 id，第一行可能是 ID_ALL */
	private final List<String> mIds = new ArrayList<String>();
	/**
	 * Parallel to mIds: the label of row i is mNames.get(i).
	 */
	private final List<String> mNames = new ArrayList<String>();
	/**
	 * Holds ids in click order; it is exactly the list returned in the result.
	 */
	private final ArrayList<String> mSelected = new ArrayList<String>();
	private final ClassItemAdapter mAdapter = new ClassItemAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_choose_class_activity);
		if (mInitViewFail) {
			return;
		}
		mProfile = ProfileDao.getCurrent();
		ArrayList<String> selected = getIntent().getStringArrayListExtra(EXTRA_CLASS_ID_LIST);
		if (selected != null) {
			mSelected.addAll(selected);
		}
		mTitleActionBar = (TitleActionBar) findViewById(R.id.survey_choose_class_title);
		mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, getString(R.string.survey_choose_class_title),
				getString(R.string.common_ok));
		mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
				if (clicked == TitleActionBar.TitleButton.LEFT) {
					onBackPressed();
				} else if (clicked == TitleActionBar.TitleButton.RIGHT && !mSelected.isEmpty()) {
					Intent data = new Intent();
					data.putStringArrayListExtra(EXTRA_CLASS_ID_LIST, mSelected);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		mEmptyText = (TextView) findViewById(R.id.tv_school_none_created_classes);
		mEmptyText.setText(R.string.publish_range_no_classes);
		ListView list = (ListView) findViewById(R.id.survey_choose_class_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String itemId = mIds.get(position);
				// The whole-school row and the classes exclude each other. For example, with [A,
				// B] selected, tapping the whole-school row gives [ID_ALL], and then tapping C
				// gives [C]; tapping a selected row unselects it.
				if (mSelected.contains(itemId)) {
					mSelected.remove(itemId);
				} else if (itemId.equals(ID_ALL)) {
					mSelected.clear();
					mSelected.add(ID_ALL);
				} else {
					mSelected.remove(ID_ALL);
					mSelected.add(itemId);
				}
				updateViews();
			}
		});
		// Stored classes are shown at once; the server is asked only when there are none.
		if (!loadClasses()) {
			// The fetch choice looks only at isManagingSchool, while loadClasses also reads school
			// classes for doctors.
			ClassProtocol protocol = mProfile.isManagingSchool()
					? ClassProtocol.getFetchClassBySchoolProtocol(mProfile.getCurrentSchoolId())
					: ClassProtocol.getFetchMyClassProtocol();
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, XddException e) {
					closeProgressBar();
					if (code == 0) {
						// Success re-reads the local store; if it is still empty, the empty label
						// shows.
						loadClasses();
					} else {
						onException(code, e, -1);
					}
				}
			});
			startProgressBar(R.string.common_processing, thread);
		}
	}

	/** 从本地读班级，没有班级时返回 false */
	private boolean loadClasses() {
		List<ClassEntity> classes;
		if (mProfile.isManagingSchool() || mProfile.isDoctor()) {
			classes = ClassDao.getSchoolClasses(false);
		} else {
			classes = ClassDao.getMyClasses(false);
		}
		mIds.clear();
		mNames.clear();
		// The whole-school row is offered only to users allowed to publish to the whole scope, and
		// only when there is at least one class. Its label is all students for a form master and
		// whole school otherwise.
		if (mProfile.canPublishWholeScopeNote() && !classes.isEmpty()) {
			mIds.add(ID_ALL);
			mNames.add(getString(mProfile.isFormMaster() ? R.string.survey_all_student : R.string.survey_all_school));
		}
		for (ClassEntity c : classes) {
			mIds.add(c.userId);
			mNames.add(c.name);
		}
		updateViews();
		// The return value tells onCreate whether a server fetch is needed.
		return !classes.isEmpty();
	}

	private void updateViews() {
		// Called after every data or selection change.
		mEmptyText.setVisibility(mIds.isEmpty() ? View.VISIBLE : View.GONE);
		mTitleActionBar.setRightButtonClickable(!mSelected.isEmpty());
		mAdapter.notifyDataSetChanged();
	}

	private class ClassItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mIds.size();
		}

		@Override
		public Object getItem(int position) {
			return mIds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SurveyChooseClassActivity.this)
						.inflate(R.layout.survey_choose_class_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.item_name)).setText(mNames.get(position));
			((CheckBox) convertView.findViewById(R.id.item_check_button)).setChecked(mSelected.contains(mIds.get(position)));
			return convertView;
		}
	}
}

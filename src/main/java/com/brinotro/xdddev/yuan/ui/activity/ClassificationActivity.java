/*
 * Lists the classes visible to the current profile, each row showing the name and icon of the user
 * tied to that class. A fixed header row above them opens ClassViewShareActivity. Tapping a class
 * row opens UserTimelineActivity with that class's user id. The list is filled from the local
 * store on creation, and on each resume the class list is fetched from the server and the local
 * read runs again.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.widget.LabelView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * <dl>
 * 各种班级——public
 * </dl>
 */
public class ClassificationActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {

	private ListView mListView;
	private TextView mTvEmptyText;

	private List<ClassEntity> mClasses;
	private ClassesAdapter mAdapter;

	private Profile mProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_classification_layout);
		mProfile = ProfileDao.getCurrent();
		mClasses = new ArrayList<ClassEntity>();

		// curTitle also serves as the title passed to screens opened from here.
		curTitle = getString(R.string.edit_kindergarten_kinds);
		TitleActionBar titlebar = (TitleActionBar) findViewById(R.id.common_title);
		titlebar.setTitleActionBar(3,
				getString(R.string.common_back), 0, curTitle, 0, null, 0);
		titlebar.setTitleActionBarListener(this);

		mListView = (ListView) findViewById(R.id.classes_list_listView);
		mTvEmptyText = (TextView) findViewById(R.id.item_view_no_student);

		initListHeader();

		mAdapter = new ClassesAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// List positions count the header row, so with one header, position 1 maps to
				// mClasses index 0.
				ClassEntity classentity = mClasses.get(position
						- mListView.getHeaderViewsCount());
				String userTitle = classentity.getUserName();
				Intent it = new Intent(ClassificationActivity.this,
						UserTimelineActivity.class);
				it.putExtra("com.brinotro.xdddev.yuan.String", classentity.userId);
				startActivityWithTitle(it, userTitle, curTitlePicId);
			}

		});
		getLocalClasses();

	}

	/**
	 * The header reuses the class row layout but has its own click listener. It shows no divider,
	 * and 24 pixels of bottom padding separate it from the class rows.
	 */
	private void initListHeader() {
		View cView = LayoutInflater.from(this).inflate(
				R.layout.classification_list_item_layout, null);
		cView.setPadding(0, 0, 0, 24);
		cView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClassificationActivity.this,
						ClassViewShareActivity.class);
				startActivityWithTitle(intent, curTitle);
			}
		});
		LabelView _view = (LabelView) cView.findViewById(R.id.class_item_view);
		_view.setText(getString(R.string.classification_parent_shared_text));

		_view.setIcon(R.drawable.view_parent_share);
		mListView.addHeaderView(cView);
		mListView.setHeaderDividersEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getClasses();
	}

	/**
	 * On success the local classes are read again, and the progress bar closes in every case.
	 */
	private void getClasses() {
		if (mProfile.isManagingSchool()) {
			mClasses = ClassDao.getSchoolClasses(true);
			TaskUtil.TaskThread task = TaskUtil
					.executeProtocol(
							ClassProtocol.getFetchClassBySchoolProtocol(mProfile
									.getCurrentSchoolId()),
							new TaskUtil.ProtocolCompletion() {

								@Override
								public void onComplete(int code, XddException ye) {
									if (code == 0) {
										getLocalClasses();
									} else {
										onException(code, ye, -1);
									}
									closeProgressBar();
								}
							});
			startProgressBar(R.string.class_list_loading, task);

		} else {
			TaskUtil.TaskThread task = TaskUtil.executeProtocol(
					ClassProtocol.getFetchMyClassProtocol(),
					new TaskUtil.ProtocolCompletion() {

						@Override
						public void onComplete(int code, XddException ye) {
							if (code == 0) {
								getLocalClasses();
							} else {
								// On failure the non-manager list is set to null, which the
								// adapter treats as zero rows.
								mClasses = null;
								mAdapter.setItems(mClasses);
								mAdapter.notifyDataSetChanged();
								onException(code, ye, -1);
							}
							closeProgressBar();
						}
					});
			startProgressBar(R.string.class_list_loading, task);

		}
	}

	/**
	 * The list view and the empty label swap visibility based on the local class count. Afterwards
	 * the adapter holds the same list object as mClasses.
	 */
	private void getLocalClasses() {
		if (mProfile.isManagingSchool()) {
			mClasses = ClassDao.getSchoolClasses(true);
		} else {
			mClasses = ClassDao.getMyClasses(true);
		}
		if (mClasses.size() > 0) {
			mListView.setVisibility(View.VISIBLE);
			mTvEmptyText.setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			mTvEmptyText.setVisibility(View.VISIBLE);
		}
		mAdapter.setItems(mClasses);
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton tb) {
		switch (tb) {
		case LEFT:
			finish();
			break;

		default:
			break;
		}
	}

	class ClassesAdapter extends BaseAdapter {
		private Context mContext;

		private List<ClassEntity> classesList;

		ClassesAdapter(Context context) {
			mContext = context;
			classesList = new ArrayList<ClassEntity>();
		}

		/**
		 * Keeps the given list itself, not a copy; null is accepted and counts as empty.
		 */
		public void setItems(List<ClassEntity> list) {
			classesList = list;
		}

		@Override
		public int getCount() {
			// A null list and an empty list both give 0 rows.
			return classesList != null && classesList.size() > 0 ? classesList
					.size() : 0;
		}

		@Override
		public ClassEntity getItem(int position) {
			return classesList != null && classesList.size() > 0 ? classesList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled convertView and its Holder, inflating a new row only when none is
			// given.
			View v = convertView;
			Holder holder;
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(
						R.layout.classification_list_item_layout, null);
				holder = new Holder();
				holder.itemView = (LabelView) v
						.findViewById(R.id.class_item_view);
				v.setTag(holder);
			} else {
				holder = (Holder) v.getTag();
			}
			// Looks up the class's user in local data each time the row is bound. The row text is
			// the user's full name built through EmotionManager at size 21.0, and the icon is
			// loaded from the user's icon and gender.
			ClassEntity classentity = getItem(position);
			User user = UserDao.getUserByID(classentity.userId);

			holder.itemView.setText(EmotionManager.buildExpression(
					user.getFullName(), 21.0f));
			ImageView icon_imageview = holder.itemView.getImageView();
			ImageLoader.loadUserIcon(icon_imageview, ClassificationActivity.this,
					user.icon, user.gender);
			holder.itemView.setItemArrowVisibility(true);
			return v;
		}

	}

	/**
	 * Kept in the row view's tag so recycled rows skip findViewById.
	 */
	private class Holder {
		LabelView itemView;

	}
}

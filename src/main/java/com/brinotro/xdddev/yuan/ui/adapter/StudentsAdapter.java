/*
 * Shows people as rows with a name and an avatar, either a class's students or a school's staff,
 * with an optional delete button on each row. Each row is a map holding an AdapterData under
 * "user" and a pinyin form of the name under "pinyin". Students load in two steps: loadData reads
 * them from StudentDao and loadStudent installs them. loadStaff reads, sorts and installs staff in
 * one call. mOpState decides which of the two counts is reported and whether the flag passed to
 * the delete handler is true.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.activity.StudentListActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.util.HanziToPinyin;
import com.brinotro.xdddev.yuan.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级学生列表或学校教职工列表。每行是一个 Map，"user" 下为 AdapterData。删除模式下每行显示删除按钮，
 * 点击交给 StudentListActivity.onDeleteClicked。
 */
public class StudentsAdapter extends BaseAdapter {

	public static class AdapterData {
		public String userId;
		public String name;
	}

	private final StudentListActivity mActivity;
	/** 0 教职工，1 学生，2 总园教职工（同 StudentListActivity 的 STATE_*） */
	private final int mOpState;
	/**
	 * Read only in getView, so a change shows once the rows are redrawn.
	 */
	private boolean mDeleteMode;
	private List<Map<String, Object>> mRows = new ArrayList<Map<String, Object>>();

	public StudentsAdapter(StudentListActivity activity, int opState) {
		mActivity = activity;
		mOpState = opState;
	}

	public void setDeleteMode(boolean deleteMode) {
		mDeleteMode = deleteMode;
	}

	/** 读出本地保存的班级学生（按姓名拼音排序），不改动列表上显示的行 */
	public List<Map<String, Object>> loadData(String classId) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The order is whatever StudentDao.getStudentByClassIdSorted returns; nothing is sorted
		// again here.
		for (Student student : StudentDao.getStudentByClassIdSorted(classId)) {
			rows.add(row(student.userId, student.name));
		}
		return rows;
	}

	public void loadStudent(List<Map<String, Object>> rows) {
		// Keeps the caller's list itself; pair this with loadData to show a class.
		mRows = rows;
	}

	/** 换成本地保存的这所学校的教职工，按姓名拼音排序 */
	public void loadStaff(String schoolId) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (User user : UserDao.getStaffList(schoolId)) {
			rows.add(row(user.id, user.getFullName()));
		}
		// The comparator works on the row maps, so rows have to be built with row() before
		// sorting.
		Collections.sort(rows, PinyinSortUtil.getPinyinSortAdvacedFromMap());
		mRows = rows;
	}

	private static Map<String, Object> row(String userId, String name) {
		AdapterData data = new AdapterData();
		data.userId = userId;
		data.name = name;
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("user", data);
		m.put("pinyin", HanziToPinyin.getFullTokenLowerString(name));
		return m;
	}

	public int getStudentCount() {
		// In STATE_STUDENT_MANAGE the row count is the student count and the staff count is 0; in
		// the other states it is the reverse. For example, 12 rows in student mode give 12 and 0.
		return mOpState == StudentListActivity.STATE_STUDENT_MANAGE ? mRows.size() : 0;
	}

	public int getStaffCount() {
		return mOpState == StudentListActivity.STATE_STUDENT_MANAGE ? 0 : mRows.size();
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	/** 列表尾部（发送邮件）等超出行数的位置返回 null */
	@Override
	public Object getItem(int position) {
		return position >= 0 && position < mRows.size() ? mRows.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.students_list_item, parent, false);
		}
		// The "user" entry has to be an AdapterData, as row() builds it.
		final AdapterData data = (AdapterData) mRows.get(position).get("user");
		// The avatar comes from the locally stored user looked up by id, separately from the row's
		// stored name.
		ImageLoader.loadUserIcon((ImageView) convertView.findViewById(R.id.students_item_icon), mActivity,
				UserDao.getUserByID(data.userId));
		EmotionManager.dealContent((TextView) convertView.findViewById(R.id.students_item_name), data.name);
		View delete = convertView.findViewById(R.id.students_item_delete);
		delete.setVisibility(mDeleteMode ? View.VISIBLE : View.GONE);
		// A new listener on each bind ties the button to this row's user even when the view is
		// recycled. The flag is true in any state other than STATE_STUDENT_MANAGE.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onDeleteClicked(data.userId, mOpState != StudentListActivity.STATE_STUDENT_MANAGE);
			}
		});
		return convertView;
	}
}

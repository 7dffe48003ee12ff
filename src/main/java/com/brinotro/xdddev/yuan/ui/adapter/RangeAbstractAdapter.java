/*
 * Shared base for the publish-range pickers: it holds the rows, the selection map and the row
 * drawing. Subclasses decide what a tap does and what counts as checked or selected. The two
 * static builders produce row lists for a class's students or for classes, with marker rows first.
 * Every selection change goes through selectionChanged, which redraws the checkboxes and then
 * enables or disables the activity's confirm button from hasSelectedItems.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.ui.activity.PublishRangeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布范围的选择列表。选择结果按班级 id 存放：班级 id -> 选中的 id 列表（ArrayList），
 * 标记 id（全园、全体老师、全班）放在列表第一项。每次选择变化都更新页面的确定按钮。
 */
public abstract class RangeAbstractAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	/**
	 * All three marker constants share the "item_id_" prefix that isMarker tests.
	 */
	public static final String ID_ALL_IN_SCHOOL = "item_id_all_in_school";
	public static final String ID_ALL_TEACHERS = "item_id_all_teachers";
	public static final String ID_ALL_IN_CLASS = "item_id_all_in_class";

	/** 一行：标记、班级或学生 */
	public static class RangeItem {
		/** 标记 id、班级（账号）id 或学生账号 id */
		public String id;
		/** 班级行的 ClassEntity.id，其余为 null */
		public String classId;
		public String name;

		/**
		 * Tells a marker from a real row by that prefix alone.
		 */
		boolean isMarker() {
			return id.startsWith("item_id_");
		}
	}

	protected final PublishRangeActivity mActivity;
	protected final List<RangeItem> mItems = new ArrayList<RangeItem>();
	/**
	 * Keys are class ids or, in some subclasses, marker ids. Every value put here is a fresh
	 * ArrayList owned by this adapter.
	 */
	protected final HashMap<String, List<String>> mSelected = new HashMap<String, List<String>>();

	protected RangeAbstractAdapter(PublishRangeActivity activity) {
		mActivity = activity;
	}

	/** 一个班级的选择；ids 为 null 时取消这个班级 */
	public void setSelectedId(String classId, List<String> ids) {
		if (ids == null) {
			mSelected.remove(classId);
		} else {
			// Copies the list so that later edits by the caller cannot change the selection.
			mSelected.put(classId, new ArrayList<String>(ids));
		}
		selectionChanged();
	}

	public void setSelectedId(Map<String, List<String>> map) {
		// Replaces the selection instead of merging into it; a null map leaves nothing selected.
		mSelected.clear();
		if (map != null) {
			for (Map.Entry<String, List<String>> e : map.entrySet()) {
				mSelected.put(e.getKey(), new ArrayList<String>(e.getValue()));
			}
		}
		selectionChanged();
	}

	public Map<String, List<String>> getSelected() {
		// Returns the live map, not a copy; edits made through it skip selectionChanged.
		return mSelected;
	}

	public abstract boolean hasSelectedItems();

	/** 选了全部（全园或全班） */
	public abstract boolean isSelectedAll();

	protected abstract boolean isChecked(RangeItem item);

	public void loadItems(List<RangeItem> items) {
		// Copies the given rows and leaves the selection alone, so selected ids with no matching
		// row stay in the map.
		mItems.clear();
		mItems.addAll(items);
	}

	protected void selectionChanged() {
		notifyDataSetChanged();
		mActivity.setRightButtonState(hasSelectedItems());
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public RangeItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.survey_choose_class_item, parent, false);
		}
		RangeItem item = mItems.get(position);
		((TextView) convertView.findViewById(R.id.item_name)).setText(item.name);
		((CheckBox) convertView.findViewById(R.id.item_check_button)).setChecked(isChecked(item));
		return convertView;
	}

	/** 一个班的学生，第一行为“全班” */
	public static List<RangeItem> buildStudentRangeItems(PublishRangeActivity activity, List<Student> students) {
		List<RangeItem> items = new ArrayList<RangeItem>();
		items.add(marker(ID_ALL_IN_CLASS, activity.getString(R.string.publish_range_all_in_class)));
		for (Student s : students) {
			RangeItem item = new RangeItem();
			item.id = s.userId;
			item.name = s.name;
			items.add(item);
		}
		return items;
	}

	/**
	 * 班级列表。allInSchool：第一行为“全园师生”（年级主任为“全年级”）；wholeScope：班级行用班级账号 id，
	 * 并在 leaf 时加“全体老师”一行，否则班级行用班级 id；leaf 为 false 时点班级进入选学生。
	 */
	public static List<RangeItem> buildClassRangeItems(PublishRangeActivity activity, List<ClassEntity> classes,
			boolean allInSchool, boolean wholeScope, boolean leaf) {
		Profile profile = ProfileDao.getCurrent();
		// Users who cannot publish school notes get the grade-level wording for both marker rows.
		boolean grade = !profile.canPublishSchoolNote();
		List<RangeItem> items = new ArrayList<RangeItem>();
		if (allInSchool) {
			items.add(marker(ID_ALL_IN_SCHOOL, activity.getString(
					grade ? R.string.publish_range_all_in_grade : R.string.publish_range_all_in_school)));
		}
		// The all-teachers row appears only when both wholeScope and leaf are true. For example,
		// allInSchool true, wholeScope true and leaf false give just the school marker followed by
		// the classes.
		if (wholeScope && leaf) {
			items.add(marker(ID_ALL_TEACHERS, activity.getString(
					grade ? R.string.publish_range_all_teachers_grade : R.string.publish_range_all_teachers)));
		}
		for (ClassEntity c : classes) {
			RangeItem item = new RangeItem();
			// The id follows wholeScope, but classId is always the ClassEntity id, and
			// RangeClassWithStudentAdapter keys its selection by that.
			item.id = wholeScope ? c.userId : c.id;
			item.classId = c.id;
			item.name = c.name;
			items.add(item);
		}
		return items;
	}

	/**
	 * Marker rows leave classId null.
	 */
	private static RangeItem marker(String id, String name) {
		RangeItem item = new RangeItem();
		item.id = id;
		item.name = name;
		return item;
	}
}

/*
 * The selection is keyed by class id, each holding that class's chosen student ids, or holds the
 * school-wide marker alone. Tapping a class hands a copy of its current choice to the activity's
 * chooseStudent.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.View;
import android.widget.AdapterView;

import com.brinotro.xdddev.yuan.ui.activity.PublishRangeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 按班级选学生：点“全园”选中或取消全园；点班级进入该班的学生选择，结果存为 班级 id -> 学生 id（空列表为全班）。
 */
public class RangeClassWithStudentAdapter extends RangeAbstractAdapter {

	public RangeClassWithStudentAdapter(PublishRangeActivity activity) {
		super(activity);
	}

	@Override
	public void setSelectedId(String classId, List<String> ids) {
		if (ids != null) {
			// Choosing any class ends a school-wide selection, which keeps the two exclusive.
			mSelected.remove(ID_ALL_IN_SCHOOL);
		}
		super.setSelectedId(classId, ids);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RangeItem item = getItem(position);
		if (item.isMarker()) {
			boolean checked = mSelected.containsKey(item.id);
			// Toggles the marker and clears every other entry either way. For example, {c1:[s1]}
			// becomes {marker:[]}, and a second tap gives {}.
			mSelected.clear();
			if (!checked) {
				mSelected.put(item.id, new ArrayList<String>());
			}
			selectionChanged();
		} else {
			List<String> students = mSelected.get(item.classId);
			// Passes a copy, or null for a class with no choice, so the student screen cannot
			// change this map directly.
			mActivity.chooseStudent(item.classId, students == null ? null : new ArrayList<String>(students));
		}
	}

	@Override
	public boolean hasSelectedItems() {
		return !mSelected.isEmpty();
	}

	@Override
	public boolean isSelectedAll() {
		return mSelected.containsKey(ID_ALL_IN_SCHOOL);
	}

	@Override
	protected boolean isChecked(RangeItem item) {
		// Class rows are matched by classId, not id, because classId is the map key.
		return mSelected.containsKey(item.isMarker() ? item.id : item.classId);
	}
}

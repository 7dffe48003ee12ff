/*
 * Keeps one id list under mClassId and toggles ids in it on each tap. It works either as a
 * multi-select, where marker rows exclude all other rows, or as a single-select. An empty list
 * passed to setSelectedId stands for the whole class and is stored as the class marker.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.View;
import android.widget.AdapterView;

import com.brinotro.xdddev.yuan.ui.activity.PublishRangeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 结果为一个 id 列表的选择（一个班的学生，或班级）：列表存在 classId 下。
 * 多选时标记行与其他行互斥；单选时只留最后点的一行。
 */
public class RangeStudentAdapter extends RangeAbstractAdapter {

	private final String mClassId;
	private final boolean mMultiple;

	public RangeStudentAdapter(PublishRangeActivity activity, String classId, boolean multiple) {
		super(activity);
		mClassId = classId;
		mMultiple = multiple;
	}

	/** 空列表表示全班 */
	@Override
	public void setSelectedId(String classId, List<String> ids) {
		if (ids != null && ids.isEmpty()) {
			ids = new ArrayList<String>();
			// For example, setSelectedId(c, []) stores [ALL_IN_CLASS], so the all-in-class row
			// shows as checked.
			ids.add(ID_ALL_IN_CLASS);
		}
		super.setSelectedId(classId, ids);
	}

	private List<String> selected() {
		// Creates and stores an empty list on first use, so the map can hold an empty entry;
		// hasSelectedItems treats that as nothing selected.
		List<String> list = mSelected.get(mClassId);
		if (list == null) {
			list = new ArrayList<String>();
			mSelected.put(mClassId, list);
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RangeItem item = getItem(position);
		List<String> list = selected();
		if (list.contains(item.id)) {
			// Tapping a checked row unchecks it in both modes, which can leave the list empty and
			// disable the confirm button.
			list.remove(item.id);
		} else {
			if (!mMultiple || item.isMarker()) {
				list.clear();
			} else {
				// In multiple mode, [ALL_IN_CLASS] followed by a tap on s1 gives [s1], and a tap
				// on s2 then gives [s1, s2].
				for (RangeItem i : mItems) {
					if (i.isMarker()) {
						list.remove(i.id);
					}
				}
			}
			list.add(item.id);
		}
		selectionChanged();
	}

	@Override
	public boolean hasSelectedItems() {
		List<String> list = mSelected.get(mClassId);
		return list != null && !list.isEmpty();
	}

	@Override
	public boolean isSelectedAll() {
		List<String> list = mSelected.get(mClassId);
		return list != null && list.contains(ID_ALL_IN_CLASS);
	}

	@Override
	protected boolean isChecked(RangeItem item) {
		List<String> list = mSelected.get(mClassId);
		return list != null && list.contains(item.id);
	}
}

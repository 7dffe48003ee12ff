/*
 * Drives a morning health check list with one row per student and radio buttons for healthy, sick
 * and absent, whose indexes 0 to 2 are the status values. buildItems merges students with existing
 * checks and check-in ids. setItems installs the items and returns the HealthCheck objects they
 * share, so choices made in the rows update what the caller submits. Each status change is
 * reported to the activity with the old and new value, and tapping the detail text asks the
 * activity to edit that row. Items keep a lowercase pinyin of the name so a letter can be mapped
 * to a row.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.HealthCheck;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.ui.activity.HealthCheckActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.List;

/**
 * 晨检列表：每个学生一行，选健康、生病或缺勤，点说明进入编辑。
 */
public class HealthCheckAdapter extends BaseAdapter {

	/**
	 * The index in this array is the status code: 0 healthy, 1 sick, 2 absent.
	 */
	private static final int[] STATUS_BUTTONS = { R.id.health_check_item_healthy, R.id.health_check_item_sick,
			R.id.health_check_item_absent };

	public static class HealthCheckItem {
		public HealthCheck healthCheck;
		public String name;
		/**
		 * Package-private; filled by buildItems and read by getSelectedPosition.
		 */
		String pinyin;
	}

	private final HealthCheckActivity mActivity;
	private List<HealthCheckItem> mItems = new ArrayList<HealthCheckItem>();

	public HealthCheckAdapter(HealthCheckActivity activity) {
		mActivity = activity;
	}

	/**
	 * 每个学生一项：已有晨检结果的沿用；没有的，已签到的默认健康，未签到的默认缺勤。
	 */
	public List<HealthCheckItem> buildItems(List<Student> students, List<HealthCheck> checks, List<String> checkedInIds) {
		List<HealthCheckItem> items = new ArrayList<HealthCheckItem>();
		for (Student student : students) {
			HealthCheckItem item = new HealthCheckItem();
			// Linear search, so the cost is students times checks; the first matching check wins.
			for (HealthCheck hc : checks) {
				if (student.userId.equals(hc.userId)) {
					item.healthCheck = hc;
					break;
				}
			}
			if (item.healthCheck == null) {
				item.healthCheck = new HealthCheck();
				item.healthCheck.userId = student.userId;
				// Checked-in students default to 0 (healthy) and the rest to 2 (absent).
				item.healthCheck.status = checkedInIds.contains(student.userId) ? 0 : 2;
			}
			item.name = student.name;
			item.pinyin = HanziToPinyin.getFullTokenLowerString(student.name);
			items.add(item);
		}
		return items;
	}

	/**
	 * 换上新的列表项，返回要提交的晨检结果（与列表项共用对象，界面上的修改直接反映在其中）。
	 */
	public List<HealthCheck> setItems(List<HealthCheckItem> items, List<HealthCheck> current) {
		mItems = items;
		List<HealthCheck> list = new ArrayList<HealthCheck>();
		for (HealthCheckItem item : items) {
			list.add(item.healthCheck);
		}
		return list;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return getRealItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public HealthCheckItem getRealItem(int position) {
		// Positions out of range give null instead of throwing.
		return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	public HealthCheck getHealthCheckByUserId(String userId) {
		for (HealthCheckItem item : mItems) {
			if (item.healthCheck.userId.equals(userId)) {
				return item.healthCheck;
			}
		}
		return null;
	}

	/** 已有晨检状态的学生数 */
	public int getStudentCount() {
		int[] counts = countStatus();
		// Statuses outside 0 to 2, such as -1 when no known button is checked, are left out of the
		// count.
		return counts[0] + counts[1] + counts[2];
	}

	/** 健康、生病、缺勤各几人 */
	public int[] countStatus() {
		int[] counts = new int[3];
		for (HealthCheckItem item : mItems) {
			if (item.healthCheck.status >= 0 && item.healthCheck.status < 3) {
				counts[item.healthCheck.status]++;
			}
		}
		return counts;
	}

	/** 第一个姓名拼音以该字母开头的位置，'#' 对应不以字母开头的；没有时为 -1 */
	public int getSelectedPosition(char letter) {
		char c = Character.toLowerCase(letter);
		for (int i = 0; i < mItems.size(); i++) {
			String pinyin = mItems.get(i).pinyin;
			// The letter is lowercased above, so 'A' matches 'a'; an empty pinyin and any first
			// character outside a to z both map to '#', e.g. a pinyin starting with '3' falls
			// under '#'.
			char first = pinyin.length() > 0 ? pinyin.charAt(0) : '#';
			if (first < 'a' || first > 'z') {
				first = '#';
			}
			if (first == c) {
				return i;
			}
		}
		return -1;
	}

	public void setSelection(int position, ListView list) {
		list.setSelection(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.health_check_item, parent, false);
		}
		final HealthCheckItem item = mItems.get(position);
		EmotionManager.dealContent((TextView) convertView.findViewById(R.id.health_check_item_name), item.name);
		TextView detail = (TextView) convertView.findViewById(R.id.health_check_item_detail);
		detail.setText(item.healthCheck.detail);
		// The click listener is replaced on every bind, so a recycled row always edits its current
		// position.
		detail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.editDetail(position);
			}
		});
		RadioGroup group = (RadioGroup) convertView.findViewById(R.id.health_check_item_status);
		// 先去掉监听再按当前状态勾选，复用的行不会把旧状态报告出去
		group.setOnCheckedChangeListener(null);
		int status = item.healthCheck.status;
		if (status >= 0 && status < 3) {
			group.check(STATUS_BUTTONS[status]);
		} else {
			group.clearCheck();
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int typeNew = -1;
				for (int i = 0; i < STATUS_BUTTONS.length; i++) {
					if (STATUS_BUTTONS[i] == checkedId) {
						// There is no break, so the last matching index wins; an id matching no
						// button, such as -1 after a clear, leaves typeNew at -1.
						typeNew = i;
					}
				}
				int typeOld = item.healthCheck.status;
				// Only real changes reach the activity, so checking the same button again does not
				// alter the counts.
				if (typeNew != typeOld) {
					item.healthCheck.status = typeNew;
					mActivity.onItemHealthChanged(typeOld, typeNew);
				}
			}
		});
		return convertView;
	}
}

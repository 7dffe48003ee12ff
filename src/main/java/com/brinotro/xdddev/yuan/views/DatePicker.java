/*
 * Offers year, month and day pickers built from three NumberPickers, working in either Gregorian
 * or lunar dates. init converts the given Gregorian date to lunar when needed, sets the year, and
 * then rebuilds the month and day ranges. mMonths maps each month-picker index to a month and a
 * leap flag, and getMonth and isLeapMonth read through it. Changing the year rebuilds the months,
 * and changing the year or the month rebuilds the days.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.util.ChineseCalendarAdvanced;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 年、月、日三个滚轮。农历模式下月份含当年的闰月，每月 29 或 30 天。
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

	private final NumberPicker mYear;
	private final NumberPicker mMonth;
	private final NumberPicker mDay;
	private final boolean mLunar;
	/** 当前年份的各月：{月份(0 起), 是否闰月(1/0)} */
	private final List<int[]> mMonths = new ArrayList<int[]>();

	public DatePicker(Context context, boolean lunar) {
		super(context);
		mLunar = lunar;
		// The pickers are added in this order, so they appear as year, month, day, each at weight
		// 1 and equal width.
		mYear = addPicker();
		mMonth = addPicker();
		mDay = addPicker();
		mYear.setMinValue(1901);
		mYear.setMaxValue(2099);
	}

	private NumberPicker addPicker() {
		NumberPicker picker = new NumberPicker(getContext());
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(this);
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	/**
	 * 按公历日期（月份从 0 开始）定位；农历模式下显示对应的农历日期。
	 */
	public void init(int year, int month, int day) {
		boolean leap = false;
		if (mLunar) {
			Calendar c = Calendar.getInstance();
			c.set(year, month, day);
			ChineseCalendarAdvanced.MyCal lunar = ChineseCalendarAdvanced
					.Solar2Lunar(ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(c));
			year = lunar.year;
			month = lunar.month;
			day = lunar.day;
			leap = lunar.isLeap;
		}
		mYear.setValue(year);
		updateMonths(month, leap);
		updateDays(day);
	}

	public int getYear() {
		return mYear.getValue();
	}

	public int getMonth() {
		return mMonths.get(mMonth.getValue())[0];
	}

	public int getDayOfMonth() {
		return mDay.getValue();
	}

	public boolean isLeapMonth() {
		return mMonths.get(mMonth.getValue())[1] == 1;
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (picker == mYear) {
			// Here getMonth and isLeapMonth still read the old year's list, so the same month is
			// kept in the new year. If the new year has no leap version of that month, the
			// ordinary month is selected.
			updateMonths(getMonth(), isLeapMonth());
		}
		if (picker != mDay) {
			updateDays(mDay.getValue());
		}
	}

	private void updateMonths(int month, boolean leap) {
		String[] lunarNames = getResources().getStringArray(R.array.widget_lunar_months);
		List<String> names = new ArrayList<String>();
		mMonths.clear();
		int selected = 0;
		for (int m = 0; m < 12; m++) {
			// Calling lunarCheck on day 1 of the leap form tests whether month m has a leap
			// version this year. If it does, two entries are added, the ordinary one first; with a
			// leap at index 3, the list holds 13 entries, with {3,0} followed by {3,1}.
			int kinds = mLunar && lunarCheck(getYear(), m, true, 1) ? 2 : 1;
			for (int l = 0; l < kinds; l++) {
				// For a leap month, the l == 1 entry overwrites the selection made by the l == 0
				// entry.
				if (m == month && (l == 0 || leap)) {
					selected = mMonths.size();
				}
				mMonths.add(new int[] { m, l });
				names.add(!mLunar ? getResources().getString(R.string.widget_month, m + 1)
						: l == 0 ? lunarNames[m]
						: getResources().getString(R.string.widget_leap_month, lunarNames[m]));
			}
		}
		// The displayed values are cleared before the range changes, so the old names are never
		// paired with a range of a different size.
		mMonth.setDisplayedValues(null);
		mMonth.setMinValue(0);
		mMonth.setMaxValue(names.size() - 1);
		mMonth.setDisplayedValues(names.toArray(new String[names.size()]));
		mMonth.setValue(selected);
	}

	private void updateDays(int day) {
		int max;
		if (mLunar) {
			// A lunar month has 30 days when day 30 survives the round trip, and 29 otherwise.
			max = lunarCheck(getYear(), getMonth(), isLeapMonth(), 30) ? 30 : 29;
		} else {
			Calendar c = Calendar.getInstance();
			// clear resets every field and the day is set to 1, so getActualMaximum answers for
			// that month; February 2024 gives 29.
			c.clear();
			c.set(getYear(), getMonth(), 1);
			max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		mDay.setMinValue(1);
		mDay.setMaxValue(max);
		// A day beyond the new month length is clamped, so 31 becomes 30.
		mDay.setValue(Math.min(day, max));
	}

	/**
	 * 农历日期是否存在：换成公历再换回来仍是同一天。
	 */
	private static boolean lunarCheck(int year, int month, boolean leap, int day) {
		ChineseCalendarAdvanced.MyCal c = new ChineseCalendarAdvanced.MyCal();
		c.year = year;
		c.month = month;
		c.isLeap = leap;
		c.day = day;
		ChineseCalendarAdvanced.MyCal back = ChineseCalendarAdvanced
				.Solar2Lunar(ChineseCalendarAdvanced.Lunar2Solar(c));
		return back.year == year && back.month == month && back.isLeap == leap && back.day == day;
	}
}

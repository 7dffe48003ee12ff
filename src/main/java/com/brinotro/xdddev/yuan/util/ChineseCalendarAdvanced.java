package com.brinotro.xdddev.yuan.util;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * 公历与农历互换，用 ICU 的 ChineseCalendar 计算。月份都从 0 开始（0 为正月/一月）。
 */
public class ChineseCalendarAdvanced {

	/** 农历纪元年与公历年之差 */
	private static final int EXTENDED_YEAR_OFFSET = 2637;

	public static class MyCal {
		public int year;
		public int month;
		public int day;
		public boolean isLeap;
	}

	public static MyCal buildCalendarParaForSolar2Lunar(Calendar cal) {
		MyCal solar = new MyCal();
		solar.year = cal.get(Calendar.YEAR);
		solar.month = cal.get(Calendar.MONTH);
		solar.day = cal.get(Calendar.DAY_OF_MONTH);
		return solar;
	}

	public static MyCal Solar2Lunar(MyCal solar) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(solar.year, solar.month, solar.day, 12, 0);
		ChineseCalendar chinese = new ChineseCalendar();
		chinese.setTimeInMillis(cal.getTimeInMillis());
		MyCal lunar = new MyCal();
		lunar.year = chinese.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET;
		lunar.month = chinese.get(ChineseCalendar.MONTH);
		lunar.day = chinese.get(ChineseCalendar.DAY_OF_MONTH);
		lunar.isLeap = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
		return lunar;
	}

	public static MyCal Lunar2Solar(MyCal lunar) {
		ChineseCalendar chinese = new ChineseCalendar();
		chinese.clear();
		chinese.set(ChineseCalendar.EXTENDED_YEAR, lunar.year + EXTENDED_YEAR_OFFSET);
		chinese.set(ChineseCalendar.MONTH, lunar.month);
		chinese.set(ChineseCalendar.IS_LEAP_MONTH, lunar.isLeap ? 1 : 0);
		chinese.set(ChineseCalendar.DAY_OF_MONTH, lunar.day);
		chinese.set(ChineseCalendar.HOUR_OF_DAY, 12);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(chinese.getTimeInMillis());
		return buildCalendarParaForSolar2Lunar(cal);
	}
}

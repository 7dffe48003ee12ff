package com.brinotro.xdddev.yuan.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateUtil {

	private static final String[] LUNAR_MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
	private static final String[] LUNAR_DIGITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

	/** 精确到分钟，如 2015-06-01 08:30 */
	public static DateFormat getDHMDateTimeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	}

	/** 只有日期，如 2015-06-01 */
	public static DateFormat getShortDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	}

	/** 农历日期，如 农历2015年闰六月初三；month 从 0 开始 */
	public static String formatChineseCalControlTitle(ChineseCalendarAdvanced.MyCal cal) {
		int day = cal.day;
		String dayText;
		if (day <= 10) {
			dayText = "初" + LUNAR_DIGITS[day % 10];
		} else if (day < 20) {
			dayText = "十" + LUNAR_DIGITS[day % 10];
		} else if (day == 20) {
			dayText = "二十";
		} else if (day < 30) {
			dayText = "廿" + LUNAR_DIGITS[day % 10];
		} else {
			dayText = "三十";
		}
		return "农历" + cal.year + "年" + (cal.isLeap ? "闰" : "") + LUNAR_MONTHS[cal.month] + "月" + dayText;
	}

	/**
	 * 动态和评论的时间：一分钟内“刚刚”，一小时内“N分钟前”，今天“今天 HH:mm”，
	 * 昨天“昨天 HH:mm”，今年“M月d日 HH:mm”，更早“yyyy年M月d日 HH:mm”
	 */
	public static String timeString(Calendar time) {
		Calendar now = Calendar.getInstance();
		long diff = now.getTimeInMillis() - time.getTimeInMillis();
		if (diff < 60000L) {
			return "刚刚";
		}
		if (diff < 3600000L) {
			return (diff / 60000L) + "分钟前";
		}
		String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(time.getTime());
		Calendar day = (Calendar) now.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		if (!time.before(day)) {
			return "今天 " + hm;
		}
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (!time.before(day)) {
			return "昨天 " + hm;
		}
		String pattern = time.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm";
		return new SimpleDateFormat(pattern, Locale.CHINA).format(time.getTime());
	}
}

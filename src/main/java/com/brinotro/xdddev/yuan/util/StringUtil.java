/*
 * Trims trailing whitespace and formats a count of seconds as a clock-style duration.
 */
package com.brinotro.xdddev.yuan.util;

import java.util.Locale;

public class StringUtil {

	/** 去掉末尾的空白，保留开头的 */
	public static String trimEnd(String text) {
		int end = text.length();
		// For example, "  ab \n" becomes "  ab", and an all-whitespace string becomes "".
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(0, end);
	}

	/** 秒数转成 m:ss，满一小时为 h:mm:ss */
	public static String stringForTimeDuration(int seconds) {
		// For example, 3725 gives 1 hour, 2 minutes and 5 seconds, which formats as "1:02:05"; 125
		// gives "2:05".
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}

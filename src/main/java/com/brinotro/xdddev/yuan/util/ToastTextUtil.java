/*
 * Gives the left margin for the big-letter hint as screen width minus 80dp; for example, 1080 −
 * 240 = 840 px at density 3.
 */
package com.brinotro.xdddev.yuan.util;

import com.brinotro.xdddev.yuan.XddApp;

/**
 * 字母索引条旁边的大字母提示
 */
public class ToastTextUtil {

	/** 提示放在屏幕右侧索引条的左边：屏宽减去 80dp */
	public static int getToastTextLeftMargin() {
		return XddApp.context.getResources().getDisplayMetrics().widthPixels - ViewUtils.dipToPx(XddApp.context, 80);
	}
}

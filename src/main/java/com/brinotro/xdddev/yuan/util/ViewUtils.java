/*
 * Converts dp to pixels and reads the display width and the system bar heights in pixels.
 */
package com.brinotro.xdddev.yuan.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.brinotro.xdddev.yuan.XddApp;

public class ViewUtils {

	public static int dipToPx(Context context, float dip) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel; for example,
		// 3dp at density 1.5 is 4.5 + 0.5, which gives 5 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getDisplayWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getStatusBarHeight() {
		return getSystemDimension("status_bar_height");
	}

	public static int getNavigationBarHeight() {
		return getSystemDimension("navigation_bar_height");
	}

	/** 系统尺寸，没有时为 0 */
	private static int getSystemDimension(String name) {
		Resources res = XddApp.context.getResources();
		// getIdentifier returns 0 when the platform has no such dimen, and that case yields a
		// height of 0.
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}

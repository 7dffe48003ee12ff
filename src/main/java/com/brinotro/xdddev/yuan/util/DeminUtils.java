package com.brinotro.xdddev.yuan.util;

import com.brinotro.xdddev.yuan.XddApp;

public class DeminUtils {

	public static int dip2px(float dip) {
		return ViewUtils.dipToPx(XddApp.context, dip);
	}
}

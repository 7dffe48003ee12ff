package com.brinotro.xdddev.yuan.util;

import java.util.Locale;

public class MiscUtils {

	/** 动态在列表中的键：补零的创建时间加 id，按字符串排序即按时间排序 */
	public static String getCombinId(long createAt, String id) {
		return String.format(Locale.US, "%013d_%s", createAt, id);
	}
}

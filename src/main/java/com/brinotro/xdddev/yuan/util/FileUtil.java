package com.brinotro.xdddev.yuan.util;

import java.io.File;

public class FileUtil {

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static boolean fileDelete(String path) {
		return new File(path).delete();
	}

	/** 删除文件，路径为空或删除失败都不报错 */
	public static void deleteFileSilently(String path) {
		if (path != null && !new File(path).delete()) {
			LogUtils.w("FileUtil", "not deleted: " + path);
		}
	}
}

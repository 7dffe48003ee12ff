/*
 * Answers two storage questions: whether external media is mounted, and whether the partition
 * holding the app's files dir has less than 50MB (52,428,800 bytes) available.
 */
package com.brinotro.xdddev.yuan.util;

import android.os.Environment;
import android.os.StatFs;

import com.brinotro.xdddev.yuan.XddApp;

public class StorageUtil {

	/** 剩余空间低于此值（50MB）时提醒清理 */
	private static final long LOW_STORAGE_BYTES = 50L * 1024 * 1024;

	public static boolean isExtMediaMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** 应用数据所在分区的剩余空间是否不足 */
	public static boolean isStorageNearlyFull() {
		StatFs stat = new StatFs(XddApp.context.getFilesDir().getAbsolutePath());
		return stat.getAvailableBytes() < LOW_STORAGE_BYTES;
	}
}

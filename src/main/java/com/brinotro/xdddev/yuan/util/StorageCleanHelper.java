/*
 * Deletes cached image, voice and video files on a background task, either all of them or only
 * files unmodified for 30 days. Both public entry points go through the synchronized clean. It
 * picks the cache directories from the flag bits, walks them recursively deleting files older than
 * the cutoff, and calls the listener when the task completes. The shared sCleaning reference
 * allows only one cleaning at a time.
 */
package com.brinotro.xdddev.yuan.util;

import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.system.AudioManager;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.VideoManager;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 清理缓存的图片、语音和视频文件。flags：1 图片，2 语音，4 视频，0 表示全部。
 */
public class StorageCleanHelper {

	public interface OnStorageCleanedListener {
		/** 清理结束后在主线程调用 */
		void onStorageCleaned();
	}

	/** 自动清理时只删除超过 30 天未修改的文件 */
	private static final long OLD_FILE_AGE = 30L * 24 * 3600 * 1000;

	private static TaskUtil.TaskThread sCleaning;

	/** 清理全部缓存；已有清理在进行时返回 null */
	public static TaskUtil.TaskThread cleanAllCachedFiles(int flags, OnStorageCleanedListener listener) {
		// With Long.MAX_VALUE as the cutoff, any file with a normal modification time is older
		// than it, so every file is deleted.
		return clean(flags, Long.MAX_VALUE, listener);
	}

	/** 清理旧的缓存；已有清理在进行时返回 null */
	public static TaskUtil.TaskThread cleanOldCachedFiles(int flags, OnStorageCleanedListener listener) {
		return clean(flags, System.currentTimeMillis() - OLD_FILE_AGE, listener);
	}

	private static synchronized TaskUtil.TaskThread clean(int flags, final long modifiedBefore,
			final OnStorageCleanedListener listener) {
		if (sCleaning != null && sCleaning.isAlive()) {
			return null;
		}
		final List<File> dirs = new ArrayList<File>();
		// flags 0 selects all three directories; otherwise each bit adds one, so 3 gives images
		// and voice. A value of 8 adds no directory, and the task then deletes nothing.
		if (flags == 0 || (flags & 1) != 0) {
			dirs.add(DownloadedImageManager.getInstance().getCacheDirectory());
		}
		if (flags == 0 || (flags & 2) != 0) {
			dirs.add(AudioManager.getInstance().getCacheDirectory());
		}
		if (flags == 0 || (flags & 4) != 0) {
			dirs.add(VideoManager.getInstance().getCacheDirectory());
		}
		sCleaning = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				for (File dir : dirs) {
					deleteFiles(dir, modifiedBefore);
				}
			}

			private void deleteFiles(File dir, long before) {
				// listFiles returns null for a path that is not a readable directory, and that
				// path is skipped.
				File[] files = dir.listFiles();
				if (files == null) {
					return;
				}
				for (File f : files) {
					checkCancel();
					// Subdirectories are emptied but never deleted themselves. A file that fails
					// to delete is logged and the walk goes on.
					if (f.isDirectory()) {
						deleteFiles(f, before);
					} else if (f.lastModified() < before && !f.delete()) {
						LogUtils.w("StorageCleanHelper", "not deleted: " + f);
					}
				}
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException e) {
				// code and e are not checked, so the listener gets the same call after success or
				// failure.
				listener.onStorageCleaned();
			}
		});
		return sCleaning;
	}
}

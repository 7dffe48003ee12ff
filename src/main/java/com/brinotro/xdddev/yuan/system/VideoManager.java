/*
 * Singleton that maps a video url to a file in the "video" cache subdirectory, named by the url's
 * MD5 plus ".mp4" through ImageManager's helpers.
 */
package com.brinotro.xdddev.yuan.system;

import java.io.File;

/**
 * 视频文件按 url 缓存的位置.
 */
public class VideoManager {

	private static VideoManager sInstance;

	public static synchronized VideoManager getInstance() {
		if (sInstance == null) {
			sInstance = new VideoManager();
		}
		return sInstance;
	}

	/** 缓存目录 (清理缓存用). */
	public File getCacheDirectory() {
		return ImageManager.dir("video");
	}

	/** url 对应的本地视频文件路径 (文件不一定存在). */
	public String getFilePath(String url) {
		// The same url always yields the same path, so a file written there is found again later.
		return new File(getCacheDirectory(), ImageManager.md5(url) + ".mp4").getAbsolutePath();
	}
}

package com.brinotro.xdddev.yuan.system;

import java.io.File;

/**
 * 语音文件的位置: 录音临时文件, 以及已发表语音按 url 缓存的文件 (AMR).
 */
public class AudioManager {

	private static AudioManager sInstance;

	public static synchronized AudioManager getInstance() {
		if (sInstance == null) {
			sInstance = new AudioManager();
		}
		return sInstance;
	}

	/** 录音临时文件, name 为 null 时用默认文件名. */
	public String getTempFilePath(String name) {
		return new File(ImageManager.dir("temp"), name == null ? "voice_record.amr" : name).getAbsolutePath();
	}

	/** 缓存目录 (清理缓存用). */
	public File getCacheDirectory() {
		return ImageManager.dir("audio");
	}

	/** url 对应的本地语音文件路径 (文件不一定存在). */
	public String getFilePath(String url) {
		return new File(getCacheDirectory(), ImageManager.md5(url) + ".amr").getAbsolutePath();
	}
}

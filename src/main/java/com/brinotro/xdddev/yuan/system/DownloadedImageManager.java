/*
 * Singleton cache of downloaded images, kept under the "images" directory of ImageManager. It adds
 * a file Uri for camera output and recycles in-memory bitmaps for a list of urls at one shrink
 * size.
 */
package com.brinotro.xdddev.yuan.system;

import android.net.Uri;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;

import java.io.File;
import java.util.ArrayList;

/**
 * 从服务器下载的图片 (头像, 封面, 照片等) 的缓存.
 */
public class DownloadedImageManager extends ImageManager {

	private static DownloadedImageManager sInstance;

	private DownloadedImageManager() {
		super("images");
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized DownloadedImageManager getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadedImageManager();
		}
		return sInstance;
	}

	/** 系统相机拍照的输出文件 (file: Uri, 在外部存储上, 相机应用可写). */
	public Uri createPhotoUri() {
		File dir = new File(XddApp.context.getExternalCacheDir(), "photo");
		// mkdirs returns false when the directory already exists, and that result is ignored.
		dir.mkdirs();
		// Each call names its file after the current time in milliseconds.
		return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
	}

	/** 回收这些 url 在该尺寸下的内存图片. */
	public void recycleMediumBitmap(ArrayList<String> urls, ImageProtocol.Shrink s) {
		for (String url : urls) {
			// Null urls in the list are skipped.
			if (url != null) {
				recycle(url, s);
			}
		}
	}
}

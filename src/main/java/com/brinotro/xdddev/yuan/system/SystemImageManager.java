/*
 * Singleton cache for system cover images in the "system_covers" directory. Its lookup tries
 * memory and then the disk file, and never goes to the network.
 */
package com.brinotro.xdddev.yuan.system;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.protocol.ImageProtocol;

/**
 * 系统封面图片的缓存.
 */
public class SystemImageManager extends ImageManager {

	private static SystemImageManager sInstance;

	private SystemImageManager() {
		super("system_covers");
	}

	/**
	 * Synchronized lazy creation, so threads racing here all get one instance.
	 */
	public static synchronized SystemImageManager getInstance() {
		if (sInstance == null) {
			sInstance = new SystemImageManager();
		}
		return sInstance;
	}

	/** 同步取得已下载的图片 (先查内存缓存), 未下载或无法解码时返回 null. */
	public Bitmap getImageForImageView(String url, ImageProtocol.Shrink s, ImageView iv) {
		// The url serves as the memory key, as in ImageLoader.load, so both paths share entries.
		Bitmap b = getBitmap(url, s);
		if (b == null) {
			String path = getImagePathIfExist(url, s);
			if (path != null) {
				b = decodeAndCache(url, path, s);
			}
		}
		return b;
	}
}

/*
 * Two-level image cache used by subclasses such as SystemImageManager. Files live under a named
 * subdirectory of the app cache directory, named by size and the url's MD5. Decoded bitmaps sit in
 * an LruCache bounded by an eighth of the maximum heap, counted in bytes. Memory keys prefix the
 * Shrink value to the caller's key, so one url at two sizes makes two entries. The static dir and
 * md5 helpers are shared with VideoManager.
 */
package com.brinotro.xdddev.yuan.system;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.util.BitmapUtil;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 图片缓存基类: 磁盘缓存放在应用 cache 目录下的子目录, 内存缓存为按字节计的 LruCache.
 * 缓存文件名为 "尺寸_url的MD5".
 */
public class ImageManager {

	private final String mDirName;

	/**
	 * Capacity and sizeOf both count bytes; for example a 256 MB heap allows 32 MB of bitmaps, and
	 * a 1000x1000 ARGB_8888 bitmap counts as 4,000,000.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	protected ImageManager(String dirName) {
		mDirName = dirName;
	}

	/** 发表前生成的临时图片所在目录, 发表成功后其中的文件会被删除. */
	public static String getTempDirectory() {
		return dir("temp").getAbsolutePath();
	}

	static File dir(String name) {
		File d = new File(XddApp.context.getCacheDir(), name);
		// Called on every lookup so the directory exists before anyone writes into it; the mkdirs
		// result is ignored.
		d.mkdirs();
		return d;
	}

	static String md5(String s) {
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the number positive and %032x pads leading zeros, so the result is
			// always 32 hex digits.
			return String.format("%032x", new BigInteger(1, b));
		} catch (Exception e) {
			// UTF-8 and MD5 are both required on every Java platform, so this path is not expected
			// to run.
			throw new RuntimeException(e);
		}
	}

	/** 磁盘缓存目录 (清理缓存用). */
	public File getCacheDirectory() {
		return dir(mDirName);
	}

	/** url 在该尺寸下的缓存文件路径 (文件不一定存在). */
	public String getImageFilePath(String url, ImageProtocol.Shrink s) {
		// For example, THUMBNAIL gives "thumbnail_" followed by the 32-digit hash.
		return new File(getCacheDirectory(), s.name().toLowerCase() + "_" + md5(url)).getAbsolutePath();
	}

	/** 已缓存则返回文件路径, 否则返回 null. */
	public String getImagePathIfExist(String url, ImageProtocol.Shrink s) {
		String path = getImageFilePath(url, s);
		return new File(path).exists() ? path : null;
	}

	/** 内存缓存中的图片, 已回收的视为不存在. */
	Bitmap getBitmap(String key, ImageProtocol.Shrink s) {
		// s + key puts the enum name in front of the key, matching decodeAndCache and recycle.
		Bitmap b = mCache.get(s + key);
		// A bitmap recycled elsewhere can still sit in the cache; it is removed so the caller
		// loads it again.
		if (b != null && b.isRecycled()) {
			mCache.remove(s + key);
			return null;
		}
		return b;
	}

	/** 按尺寸解码 path 并以 key 放入内存缓存, 解码失败返回 null. */
	Bitmap decodeAndCache(String key, String path, ImageProtocol.Shrink s) {
		Bitmap b = decode(path, s.maxSize);
		if (b != null) {
			mCache.put(s + key, b);
		}
		return b;
	}

	/** 解码图片, 长边不超过 maxSize 的两倍 (maxSize 为 0 时不缩小). */
	public static Bitmap decode(String path, int maxSize) {
		// Zero or a negative value means no bound.
		int max = maxSize > 0 ? maxSize : Integer.MAX_VALUE;
		return BitmapUtil.decodeFile(path, max, max);
	}

	void recycle(String key, ImageProtocol.Shrink s) {
		Bitmap b = mCache.remove(s + key);
		if (b != null) {
			b.recycle();
		}
	}

	/** 清空内存缓存并回收其中的图片 (退出应用时调用). */
	public void releaseAllCachedBitmap() {
		// The snapshot is a copy, so recycling does not walk the live map; evictAll then empties
		// it.
		for (Bitmap b : mCache.snapshot().values()) {
			b.recycle();
		}
		mCache.evictAll();
	}
}

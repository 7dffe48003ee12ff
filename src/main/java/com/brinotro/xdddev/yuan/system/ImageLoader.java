/*
 * Puts a remote image into an ImageView. load first checks the manager's memory cache on the
 * calling thread. On a miss it shows a placeholder, records the url in sPending and hands the work
 * to a three-thread pool. The worker reads the disk cache or downloads through ImageProtocol, then
 * decodes and caches the bitmap. The result is posted to the main handler and applied only if
 * sPending still maps that view to the same url, so a reused list view keeps its newest request.
 * loadLocalImage works synchronously with a path-plus-time key, and clear drops queued work and
 * all pending marks.
 */
package com.brinotro.xdddev.yuan.system;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.util.LogUtils;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片加载: 先查管理器的内存缓存, 没有则在后台线程读磁盘缓存或下载, 再回到主线程设置到 ImageView.
 * 同一个 ImageView 只显示最后一次请求的图片 (列表项复用时旧请求的结果被丢弃).
 */
public class ImageLoader {

	/**
	 * Three fixed workers with an unbounded queue, so extra requests wait in line instead of being
	 * rejected.
	 */
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(3, 3, 0,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/** 每个 ImageView 正在等待的 url, 只在主线程读写. */
	private static final Map<ImageView, String> sPending = new WeakHashMap<ImageView, String>();

	public static void load(ImageManager mgr, String url, ImageProtocol.Shrink s, ImageView iv, Context ctx) {
		load(mgr, url, s, iv, ctx, 0);
	}

	/** defaultResId 不是资源 id (如 0 或负数) 时, 加载期间不显示图片. */
	public static void load(final ImageManager mgr, final String url, final ImageProtocol.Shrink s,
			final ImageView iv, Context ctx, int defaultResId) {
		// A null or empty url skips the memory lookup and falls through to the placeholder branch
		// below.
		Bitmap cached = url == null || url.length() == 0 ? null : mgr.getBitmap(url, s);
		if (cached != null) {
			// Dropping the pending mark here stops an older in-flight request for this view from
			// replacing the cached image when it finishes.
			sPending.remove(iv);
			iv.setImageBitmap(cached);
			return;
		}
		if (defaultResId > 0) {
			iv.setImageResource(defaultResId);
		} else {
			iv.setImageDrawable(null);
		}
		if (url == null || url.length() == 0) {
			sPending.remove(iv);
			return;
		}
		// Overwrites any earlier url for this view; like the check in the posted runnable, this
		// runs on the main thread.
		sPending.put(iv, url);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap b = null;
				try {
					String path = mgr.getImagePathIfExist(url, s);
					if (path == null) {
						// After the download, the cache path is looked up again rather than taken
						// from the protocol.
						new ImageProtocol(mgr, url, s).execute();
						path = mgr.getImagePathIfExist(url, s);
					}
					b = mgr.decodeAndCache(url, path, s);
				} catch (Exception e) {
					LogUtils.w("ImageLoader", "load " + url + " failed: " + e);
				}
				// Copied to a final local so the main-thread runnable can capture it.
				final Bitmap result = b;
				XddApp.handler.post(new Runnable() {
					@Override
					public void run() {
						// Example: the view asks for A, then B, and A finishes first; sPending
						// holds B, so A's bitmap is dropped and B's mark stays.
						if (url.equals(sPending.get(iv))) {
							sPending.remove(iv);
							// On failure the placeholder set before the request stays visible.
							if (result != null) {
								iv.setImageBitmap(result);
							}
						}
					}
				});
			}
		});
	}

	/** 同步读本地图片 (结果进入管理器的内存缓存), 失败返回 null. */
	public static Bitmap loadLocalImage(ImageManager mgr, String localPath, ImageProtocol.Shrink s) {
		if (localPath == null) {
			return null;
		}
		// 同一路径的文件可能被新图片覆盖, 所以缓存键带上修改时间
		String key = localPath + "@" + new File(localPath).lastModified();
		// The key carries the file time, for example "/a.jpg@1500"; lastModified gives 0 for a
		// missing file, and a null decode result is returned as is.
		Bitmap b = mgr.getBitmap(key, s);
		return b != null ? b : mgr.decodeAndCache(key, localPath, s);
	}

	public static void loadUserIcon(ImageView iv, Context ctx, User u) {
		loadUserIcon(iv, ctx, u.icon, u.gender);
	}

	/** 头像, 加载前和没有头像时按性别显示默认头像 (1 女, 2 男). */
	public static void loadUserIcon(ImageView iv, Context ctx, String iconUrl, int gender) {
		// Any gender other than 1 or 2, including 0, gets the generic default icon.
		int def = gender == 1 ? R.drawable.user_icon_female : gender == 2 ? R.drawable.user_icon_male
				: R.drawable.user_icon_default;
		// Avatars always go through the DownloadedImageManager singleton at thumbnail size.
		load(DownloadedImageManager.getInstance(), iconUrl, ImageProtocol.Shrink.THUMBNAIL, iv, ctx, def);
	}

	/** 退出应用时丢弃还没开始的加载. */
	public static void clear() {
		// Only queued tasks are removed; running ones finish, but because sPending is empty their
		// results are not applied.
		sExecutor.getQueue().clear();
		sPending.clear();
	}
}

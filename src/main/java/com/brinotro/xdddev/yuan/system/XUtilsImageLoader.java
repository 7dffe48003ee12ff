/*
 * Thin wrapper over Glide for local image files. load passes the path, placeholder and listener
 * straight into a Glide request. The shared TaskHandler maps pause and resume to pausing and
 * resuming Glide requests in the application context.
 */
package com.brinotro.xdddev.yuan.system;

import android.widget.ImageView;

import com.brinotro.xdddev.yuan.XddApp;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.lidroid.xutils.task.TaskHandler;

/**
 * 本地图片 (相册, 拍照结果) 的缩略图加载, 由 Glide 完成解码, 缓存和列表项复用.
 * 滑动时可通过 getBitmapTaskHandler() 暂停加载.
 */
public class XUtilsImageLoader {

	/** NONE: 按控件大小解码, 不再额外缩小. */
	public static enum Shrink {
		NONE
	}

	private static final TaskHandler sTaskHandler = new TaskHandler() {
		@Override
		public void pause() {
			// Uses the app context, so this pauses every Glide request started with that context,
			// not just one screen's.
			Glide.with(XddApp.context).pauseRequests();
		}

		@Override
		public void resume() {
			Glide.with(XddApp.context).resumeRequests();
		}
	};

	public static TaskHandler getBitmapTaskHandler() {
		return sTaskHandler;
	}

	public static void load(String localPath, Shrink s, ImageView iv,
			RequestListener<String, GlideDrawable> listener, int placeholderResId) {
		// The same resource is shown while loading and on error.
		Glide.with(XddApp.context).load(localPath).placeholder(placeholderResId).error(placeholderResId)
				.listener(listener).into(iv);
	}
}

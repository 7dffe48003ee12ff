/*
 * Wraps ThumbnailUtils.createVideoThumbnail, picking MICRO_KIND or MINI_KIND for the thumbnail of
 * a video file.
 */
package com.brinotro.xdddev.yuan.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class VideoUtil {

	/** 视频文件的缩略图，micro 为 true 时取小图（96x96），取不到为 null */
	public static Bitmap getVideoFileBitmap(String path, boolean micro) {
		return ThumbnailUtils.createVideoThumbnail(path,
				micro ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND);
	}
}

package com.brinotro.xdddev.yuan.util;

import java.io.Serializable;

public class ImageUtil {

	/** 动态中的一张图片（或视频）：地址（本地草稿时为文件路径）和像素尺寸 */
	public static class Image implements Serializable {
		public String url;
		public int picWidth;
		public int picHeight;
	}
}

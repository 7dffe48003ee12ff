/*
 * Reads platform facts that switch features on or off: whether the build is debuggable, whether a
 * camera app is present, and the API level.
 */
package com.brinotro.xdddev.yuan.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.MediaStore;

import com.brinotro.xdddev.yuan.XddApp;

public class SystemUtil {

	/** 调试版不检查更新 */
	public static boolean isCheckUpdateEnabled() {
		// True only when the FLAG_DEBUGGABLE bit is clear in the app's flags.
		return (XddApp.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	/** 装有系统相机时用系统相机拍照，否则用应用自带的相机界面 */
	public static boolean useSystemCamera() {
		// resolveActivity returns null when no installed activity handles ACTION_IMAGE_CAPTURE.
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(XddApp.context.getPackageManager()) != null;
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/** MediaMetadataRetriever.getFrameAtTime 从 API 10 起可用 */
	public static boolean isSupportGetVideoFrame() {
		return getAPILevel() >= 10;
	}
}

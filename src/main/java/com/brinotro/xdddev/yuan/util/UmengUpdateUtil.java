/*
 * Reports the result of an update check: an automatic check does nothing, and a manual one shows
 * the "已是最新版本" toast through XddApp.handler.
 */
package com.brinotro.xdddev.yuan.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.XddApp;

/**
 * 版本更新检查。检查更新是远端服务（友盟更新），这里是一个简单的替身：它从不发现新版本，
 * 手动检查时提示已是最新版本，自动检查时什么也不做。
 */
public class UmengUpdateUtil {

	public static void update(Context context, boolean auto) {
		// A delay of 0 posts the toast to run on the handler's next turn.
		update(context, auto, 0L);
	}

	/** delay 毫秒后给出检查结果 */
	public static void update(final Context context, boolean auto, long delay) {
		if (auto) {
			return;
		}
		XddApp.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
			}
		}, delay);
	}

	/** 弹出已发现的新版本的更新对话框；替身不会发现新版本，所以没有对话框 */
	public static void popUpdateDialog(Activity activity) {
	}
}

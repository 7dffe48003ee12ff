package com.brinotro.xdddev.yuan.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.activity.StorageCleanerDialogActivity;
import com.brinotro.xdddev.yuan.XddApp;

/**
 * 推送通知：收到的通知以有序广播 INTENT_ACTION_NOTIFICATION_RECEIVED 发给正在显示的页面；
 * 取推送用广播 ACTION_GET_PUSH（定时器也发它）。另有存储空间不足的状态栏通知。
 */
public class NotificationUtil {

	public static final String INTENT_ACTION_NOTIFICATION_RECEIVED = "com.brinotro.xdddev.yuan.NOTIFICATION_RECEIVED";
	/** 广播里的 PushNotification */
	public static final String EXTRA_ACTION_NOTIFICATION_RECEIVED = "com.brinotro.xdddev.yuan.notification";
	public static final String ACTION_GET_PUSH = "com.brinotro.xdddev.yuan.GET_PUSH";
	/** 页面先于状态栏收到通知，可以消耗掉它 */
	public static final int RECEIVER_PRIORITY_UI = 100;

	private static final String CHANNEL_ID = "xdd";
	private static final int ID_STORAGE_RUNNING_LOW = 1;

	public static IntentFilter getIntentFilter(int priority) {
		IntentFilter filter = new IntentFilter(INTENT_ACTION_NOTIFICATION_RECEIVED);
		filter.setPriority(priority);
		return filter;
	}

	/** 立即取一次推送 */
	public static void getPush() {
		XddApp.context.sendBroadcast(getPushIntent());
	}

	public static Intent getPushIntent() {
		return new Intent(ACTION_GET_PUSH).setPackage(XddApp.context.getPackageName());
	}

	/** 状态栏提示存储空间不足，点开后清理缓存 */
	public static void showStorageRunningLowNotification() {
		Context context = XddApp.context;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.core_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(context, StorageCleanerDialogActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, ID_STORAGE_RUNNING_LOW, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		nm.notify(ID_STORAGE_RUNNING_LOW, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_sdcard)
				.setContentTitle(context.getString(R.string.core_storage_running_low_title))
				.setContentText(context.getString(R.string.core_storage_running_low_text))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build());
	}

	public static void cancelStorageRunningLowNotification() {
		NotificationManager nm = (NotificationManager) XddApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(ID_STORAGE_RUNNING_LOW);
	}
}

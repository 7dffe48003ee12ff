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
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.entity.PushNotification;
import com.brinotro.xdddev.yuan.ui.BaseConstants;
import com.brinotro.xdddev.yuan.ui.RootActivity;
import com.brinotro.xdddev.yuan.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.yuan.ui.activity.StorageCleanerDialogActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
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
	/** 推送的通知，聊天的以会话id为 tag */
	private static final int ID_PUSH = 2;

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

	/** 推送以有序广播发给正在显示的页面；页面都没有消耗时，PushReceiver 最后收到它，显示在状态栏 */
	public static void sendPush(PushNotification push) {
		Context context = XddApp.context;
		context.sendOrderedBroadcast(new Intent(INTENT_ACTION_NOTIFICATION_RECEIVED).setPackage(context.getPackageName())
				.putExtra(EXTRA_ACTION_NOTIFICATION_RECEIVED, push), null);
	}

	/** 状态栏显示推送，点开后由 RootActivity 打开小秘书的动态或那个会话 */
	public static void showPushNotification(PushNotification push) {
		Context context = XddApp.context;
		Intent target;
		String title;
		if (push.type == PushNotification.TYPE_CHAT) {
			target = new Intent(context, ChatEntryActivity.class)
					.putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", push.chatId);
			title = context.getString(R.string.push_chat_title, push.count);
		} else {
			target = new Intent(context, UserTimelineActivity.class)
					.putExtra(BaseConstants.EXTRA_STRING, AccountDao.secretaryId);
			title = context.getString(R.string.push_service_note_title, push.count);
		}
		Intent intent = new Intent(context, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(BaseConstants.EXTRA_NOTIFY, true)
				.putExtra(BaseConstants.EXTRA_ACTIVITY, target);
		postNotification(push.chatId, ID_PUSH, push.chatId == null ? ID_PUSH : push.chatId.hashCode(),
				android.R.drawable.stat_notify_chat, title, push.text, intent);
	}

	/** 状态栏提示存储空间不足，点开后清理缓存 */
	public static void showStorageRunningLowNotification() {
		Context context = XddApp.context;
		Intent intent = new Intent(context, StorageCleanerDialogActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		postNotification(null, ID_STORAGE_RUNNING_LOW, ID_STORAGE_RUNNING_LOW, android.R.drawable.stat_notify_sdcard,
				context.getString(R.string.core_storage_running_low_title),
				context.getString(R.string.core_storage_running_low_text), intent);
	}

	/** 发出状态栏通知，点开时打开 intent */
	private static void postNotification(String tag, int id, int requestCode, int icon, String title, String text, Intent intent) {
		Context context = XddApp.context;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.core_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		nm.notify(tag, id, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build());
	}

	public static void cancelStorageRunningLowNotification() {
		NotificationManager nm = (NotificationManager) XddApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(ID_STORAGE_RUNNING_LOW);
	}
}

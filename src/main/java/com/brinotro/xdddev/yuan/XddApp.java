/*
 * Application subclass whose onCreate fills static fields that other code reads as globals: the
 * application context, a main-thread handler, the default preferences, the opened database and two
 * server hosts. The static helpers use context, so they work only after onCreate has run. Push
 * fetching is scheduled and cancelled through a PendingIntent that is built the same way each
 * time.
 */
package com.brinotro.xdddev.yuan;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.services.PublishService;
import com.brinotro.xdddev.yuan.util.NotificationUtil;
import com.brinotro.xdddev.yuan.util.StorageCleanHelper;

/**
 * 应用入口，保存全局的 context、主线程 handler、设置、数据库和后台地址。
 */
public class XddApp extends Application {

	public static Context context;
	public static Handler handler;
	public static SharedPreferences preferences;
	public static SQLiteDatabase database;
	/** 后台地址，以 "/" 结尾；系统属性 xdd.host 优先于设置 */
	public static String SYSTEM_HOST;
	/** 发现页小程序服务（附近幼儿园、淘玩具、教师招聘）的地址，不以 "/" 结尾；系统属性 xdd.smallapp 优先于设置 */
	public static String SMALL_APP_HOST;
	public static boolean isRunningForeground;
	/** 离线提示还没显示过 */
	public static boolean offlineModePrompted = true;

	/** 取推送的间隔 */
	private static final long PUSH_INTERVAL = 5 * 60 * 1000L;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because the other statics use this context.
		context = getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		database = StoreMgr.openDatabase(this);
		String host = System.getProperty("xdd.host", getString(R.string.xdd_system_host));
		// Normalizes the trailing slash: a host that already ends in "/" is kept as is, and any
		// other host gets one appended.
		SYSTEM_HOST = host.endsWith("/") ? host : host + "/";
		// Unlike SYSTEM_HOST, this value is used as given, with no slash added.
		SMALL_APP_HOST = System.getProperty("xdd.smallapp", getString(R.string.xdd_small_app_host));
	}

	public static void setForeground() {
		isRunningForeground = true;
	}

	public static void setBackground() {
		isRunningForeground = false;
	}

	/** 清掉从文件服务器下载缓存的图片、语音和视频 */
	public static void cleanFileServerData() {
		// The listener does nothing, so the caller is not told when cleaning finishes.
		StorageCleanHelper.cleanAllCachedFiles(0, new StorageCleanHelper.OnStorageCleanedListener() {
			@Override
			public void onStorageCleaned() {
			}
		});
	}

	/** 定时取推送 */
	public static void startPushAlarm() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The interval is 5*60*1000 = 300000 ms. The first fetch comes one interval from now, then
		// about once per interval. ELAPSED_REALTIME alarms do not wake the device.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PUSH_INTERVAL,
				PUSH_INTERVAL, pushPendingIntent());
	}

	public static void stopPushAlarm() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pushPendingIntent());
	}

	private static PendingIntent pushPendingIntent() {
		// Uses the same request code 0 and the same intent each time, so the PendingIntent in
		// stopPushAlarm matches the one registered by startPushAlarm and cancel removes it.
		return PendingIntent.getBroadcast(context, 0, NotificationUtil.getPushIntent(),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** 启动发布服务，上传待发的动态 */
	public static void startPublishService() {
		context.startService(new Intent(context, PublishService.class));
	}
}

/*
 * Handles two intents. A fetch request runs PushProtocol through TaskUtil and forwards each parsed
 * push through NotificationUtil.sendPush. A delivered push is shown as a notification. goAsync
 * keeps the broadcast open until the fetch completes.
 */
package com.brinotro.xdddev.yuan.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinotro.xdddev.yuan.entity.PushNotification;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.PushProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.util.NotificationUtil;

/**
 * 取推送：收到 ACTION_GET_PUSH（登录后和定时器发出）时从服务器取当前账号的新推送，逐条以有序广播
 * 发给正在显示的页面。本接收器的优先级低于页面，页面都没有消耗的推送最后到这里，显示在状态栏。
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NotificationUtil.ACTION_GET_PUSH.equals(intent.getAction())) {
			// This lets onReceive return while the fetch runs; result.finish must be called to
			// release the broadcast.
			final PendingResult result = goAsync();
			final PushProtocol protocol = new PushProtocol();
			TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int code, XddException e) {
					// This runs whatever the outcome code is; pushes parsed before a failure are
					// still forwarded.
					for (PushNotification push : protocol.getPushes()) {
						NotificationUtil.sendPush(push);
					}
					result.finish();
				}
			});
		} else if (NotificationUtil.INTENT_ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// The push arrives as a Serializable extra and is cast back to PushNotification.
			NotificationUtil.showPushNotification((PushNotification) intent
					.getSerializableExtra(NotificationUtil.EXTRA_ACTION_NOTIFICATION_RECEIVED));
		}
	}
}

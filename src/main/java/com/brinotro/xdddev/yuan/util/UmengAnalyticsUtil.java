/*
 * Sends an error report to Umeng analytics and ignores null. A throwable that has a cause is
 * reported as that cause, one level deep.
 */
package com.brinotro.xdddev.yuan.util;

import com.brinotro.xdddev.yuan.XddApp;
import com.umeng.analytics.MobclickAgent;

/**
 * 友盟统计。
 */
public class UmengAnalyticsUtil {

	/** 把未预料的错误报给友盟；包着原因的 XddException 报它的原因 */
	public static void errorReport(Throwable e) {
		if (e != null) {
			MobclickAgent.reportError(XddApp.context, e.getCause() != null ? e.getCause() : e);
		}
	}
}

package com.brinotro.xdddev.yuan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brinotro.xdddev.yuan.XddApp;

public class ConnectivityUtil {

	/** 当前有已连接的网络 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) XddApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}

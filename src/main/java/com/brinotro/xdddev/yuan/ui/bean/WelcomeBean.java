package com.brinotro.xdddev.yuan.ui.bean;

/**
 * 启动页广告 ads/splashscreenads 的应答：code 200 且有 ad 时显示。
 */
public class WelcomeBean {

	public int code;
	public Ad ad;

	public static class Ad {
		public String imageUrl;
	}
}

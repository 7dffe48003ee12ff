package com.brinotro.xdddev.yuan.entity;

import java.io.Serializable;

/**
 * 推送来的通知，随广播传给正在显示的页面。
 */
public class PushNotification implements Serializable {
}

/*
 * Serializable push payload sent to visible screens; type is TYPE_SERVICE_NOTE or TYPE_CHAT, and
 * chatId applies to chat pushes.
 */
package com.brinotro.xdddev.yuan.entity;

import java.io.Serializable;

/**
 * 推送来的通知，随广播传给正在显示的页面。
 */
public class PushNotification implements Serializable {

    /** 小秘书（服务号）的新动态 */
    public static final int TYPE_SERVICE_NOTE = 1;
    /** 会话的新聊天消息 */
    public static final int TYPE_CHAT = 2;

    public int type;
    /** 新动态或新消息的条数 */
    public int count;
    /** 新消息所在的会话id */
    public String chatId;
    /** 最新一条的文字 */
    public String text;
}

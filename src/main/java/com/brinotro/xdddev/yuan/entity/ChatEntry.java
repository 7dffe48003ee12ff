/*
 * One chat message tied to its conversation by chatId, with sender, text, time and a local-only
 * kicked flag.
 */
package com.brinotro.xdddev.yuan.entity;

import java.util.Calendar;

/**
 * 会话里的一条消息。kicked 为 true 的是本地记下的“已被移出群聊”提示，senderId 为群主。
 */
public class ChatEntry extends AbstractUserSpecEntity {

    public String id;
    public String chatId;
    public String senderId;
    public String text;
    public Calendar createAt;
    public boolean kicked;
}

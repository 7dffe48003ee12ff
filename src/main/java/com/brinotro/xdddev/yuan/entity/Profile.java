package com.brinotro.xdddev.yuan.entity;

import java.util.Calendar;

/**
 * 当前登录用户自己的资料。
 */
public class Profile extends User {

    public Calendar birthDay;
    /** 1 表示生日按农历 */
    public int lunar;
    public String desc;
    public String url;
    /** 城市代码 */
    public String area;
    public String email;
    /** 1 表示已设置密保问题 */
    public int questionsEnabled;
    /** 通知方式：0 不通知，1 邮件，2 推送，3 两者 */
    public int notificationComment;
    public int notificationEmotion;
    public int notificationChat;
    public int notificationYuan;
    public int chatM;
    public int chatT;
    public boolean isFromHq;
    public int smsUtf16Length;
    public int allowSmsAll;
}

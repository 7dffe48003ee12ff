/*
 * Holds one server-sent event about the current account: an id, a type compared against constants
 * such as TYPE_SMS_LIMIT, and a creation time.
 */
package com.brinotro.xdddev.yuan.entity;

import java.util.Calendar;

/**
 * 服务器发来的一条与当前账号有关的事件（如当天的短信条数已用完）。
 */
public class ActivityEntity extends AbstractUserSpecEntity {

    /** 当天短信通知的条数已用完 */
    public static final int TYPE_SMS_LIMIT = 1;

    public String id;
    public int type;
    public Calendar createAt;
}

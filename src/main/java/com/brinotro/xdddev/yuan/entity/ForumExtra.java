/*
 * Extra per-forum data keyed by forumId and kind, such as an unread count.
 */
package com.brinotro.xdddev.yuan.entity;

/**
 * 论坛的附加数据，kind 1：未读话题数 unread。
 */
public class ForumExtra extends AbstractUserSpecEntity {

    public String forumId;
    public int kind;
    public int unread;
}

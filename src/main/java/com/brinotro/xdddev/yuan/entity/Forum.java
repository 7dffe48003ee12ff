/*
 * Local record of a forum: id, name, icon key, description and member count.
 */
package com.brinotro.xdddev.yuan.entity;

/**
 * 论坛。icon 是图标图片的 key。
 */
public class Forum extends AbstractUserSpecEntity {

    public String forumId;
    public String name;
    public String icon;
    public String desc;
    public int memberCount;
}

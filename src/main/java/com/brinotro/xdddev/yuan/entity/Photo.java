/*
 * Record of a photo linked to an owner and optionally an album, with action telling cover, icon or
 * album photo, and timestamps for creation and last use.
 */
package com.brinotro.xdddev.yuan.entity;

import java.util.Calendar;

/**
 * 用户用过的一张封面或头像（或相册中的一张照片）。
 */
public class Photo extends AbstractUserSpecEntity {

    public String id;
    public String url;
    /** 照片所属用户的 id */
    public String owner;
    /** "cover"、"icon"，相册中的照片为 null */
    public String action;
    public String albumId;
    /** 最近一次设为当前封面/头像的时间 */
    public Calendar lastModified;
    public Calendar createAt;
}

package com.brinotro.xdddev.yuan.entity;

import java.util.Calendar;
import java.util.List;

/**
 * 一条动态（文字、图片、语音、视频、会议、调查……），也可能是转发。
 */
public class Note extends AbstractUserSpecEntity {

    public String id;
    public Calendar createAt;
    /** 发布人 */
    public String senderId;
    /** 代表发布的班级或学校账号，可为空 */
    public String xrep;
    public int to;
    /** 1 文字，2 图片，10 视频，17 语音 */
    public int noteType;
    public int entry;
    public String text;
    public String atName;
    /** 动态涉及的用户id */
    public List<String> abouts;
    /** 和谁在一起的用户id */
    public List<String> with;
    public boolean isSecret;
    public String upFileIndex;
    public String voicePath;
    public int len;
    public String attachments;
    public float longtitude;
    public float latitude;
    public int commentCount;
    public int visitCount;
    public int emotionCount;
    public List<String> visits;
    public List<String> likedUsers;
    public boolean shielded;
    public boolean isCommentEnabled;
    public boolean hlsSupported;
    /** 转发时原动态的发布人 */
    public String refSenderId;

    public String getRealSender() {
        return senderId;
    }

    /** 非转发时为 null */
    public String getRefSenderId() {
        return refSenderId;
    }
}

/*
 * A comment on a note that may reply to another user; isVoice treats any positive len as a voice
 * comment.
 */
package com.brinotro.xdddev.yuan.entity;

import java.util.Calendar;

/**
 * 动态下的评论；语音评论的 text 是语音地址。
 */
public class Comment extends AbstractUserSpecEntity {

    public String id;
    public String noteId;
    public String userId;
    /** 回复的用户，可为空 */
    public String replyUserId;
    public String text;
    public int len;
    public Calendar createAt;

    /** 语音评论：有时长 */
    public boolean isVoice() {
        return len > 0;
    }
}

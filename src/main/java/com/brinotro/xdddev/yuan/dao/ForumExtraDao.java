/*
 * Reads and writes extra rows for each forum, keyed by forumId and an integer kind; the unread
 * count is kept under kind 1.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.ForumExtra;

/**
 * 论坛的附加数据，按论坛和 kind 存一行。
 */
public class ForumExtraDao {

    public static ForumExtra getForumExtraByForumId(String forumId, int kind) {
        return StoreMgr.first(ForumExtra.class, "forumId=? AND kind=?", forumId, String.valueOf(kind));
    }

    /** kind 1：记下未读数 */
    public static void setUnread(String forumId, int unread) {
        ForumExtra extra = getForumExtraByForumId(forumId, 1);
        // If no row exists for this forum and kind, one is inserted, and the insert fills in
        // identity; otherwise the found row is rewritten by its identity.
        if (extra == null) {
            extra = new ForumExtra();
            extra.forumId = forumId;
            extra.kind = 1;
            extra.unread = unread;
            StoreMgr.insert(extra);
        } else {
            extra.unread = unread;
            StoreMgr.update(extra);
        }
    }
}

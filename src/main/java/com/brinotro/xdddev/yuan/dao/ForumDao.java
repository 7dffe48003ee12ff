/*
 * Looks up, lists, saves and deletes forums, keying each one by forumId and passing all SQL to
 * StoreMgr.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Forum;

import java.util.List;

/**
 * 当前账号的论坛。
 */
public class ForumDao {

    public static Forum getObject(String forumId) {
        // A null forumId returns null without running a query.
        return forumId == null ? null : StoreMgr.first(Forum.class, "forumId=?", forumId);
    }

    public static List<Forum> listAllForums() {
        return StoreMgr.query(Forum.class, null);
    }

    /** 按 forumId 存入或改写 */
    public static void save(Forum forum) {
        StoreMgr.save(forum, getObject(forum.forumId));
    }

    public static void deleteForum(String forumId) {
        StoreMgr.delete(Forum.class, "forumId=?", forumId);
    }
}

/*
 * Reads a note's comments from the local store, either all of them or the latest few, both
 * returned oldest first.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Comment;

import java.util.Collections;
import java.util.List;

/**
 * 动态的评论，按时间先后。
 */
public class CommentDao {

    public static List<Comment> getCommentsByNoteID(String noteId) {
        return StoreMgr.queryOrdered(Comment.class, "createAt", "noteId=?", noteId);
    }

    /** 最新的 count 条，按时间先后 */
    public static List<Comment> getLatestCommentsByNoteID(String noteId, int count) {
        // Fetches newest first with LIMIT count, then reverses. With comments at t1..t5 and count
        // 3, the query gives t5, t4, t3 and the result is t3, t4, t5.
        List<Comment> list = StoreMgr.queryOrdered(Comment.class, "createAt DESC LIMIT " + count, "noteId=?", noteId);
        Collections.reverse(list);
        return list;
    }

    /** 按 id 存入或改写 */
    public static void save(Comment comment) {
        StoreMgr.save(comment, StoreMgr.first(Comment.class, "id=?", comment.id));
    }
}

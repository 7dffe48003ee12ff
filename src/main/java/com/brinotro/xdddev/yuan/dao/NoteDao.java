package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Note;

/**
 * 当前账号看到的动态。
 */
public class NoteDao {

    public static Note getNoteByID(String id) {
        return StoreMgr.first(Note.class, "id=?", id);
    }

    public static void insert(Note note) {
        StoreMgr.insert(note);
    }

    /** 按 identity 改写 */
    public static void update(Note note) {
        StoreMgr.update(note);
    }
}

/*
 * Stores the attachment records of a draft note, one for each noteId and fileIndex pair, and
 * clears all of them for a note.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.NoteDraftFile;

import java.util.List;

/**
 * 草稿动态的附件及其上传结果。
 */
public class NoteDraftFileDao {

    /** 按序号排列 */
    public static List<NoteDraftFile> getNoteDraftFiles(String noteId) {
        return StoreMgr.query(NoteDraftFile.class, "noteId=?", noteId);
    }

    /** 同一动态同一序号的记录已有时改写它 */
    public static void insertNoteDraftFile(NoteDraftFile f) {
        // The existing record for the same note and index is looked up so that save rewrites it
        // instead of adding a duplicate.
        StoreMgr.save(f, StoreMgr.first(NoteDraftFile.class, "noteId=? AND fileIndex=?", f.noteId,
                String.valueOf(f.fileIndex)));
    }

    public static void clearNoteDraftFiles(String noteId) {
        StoreMgr.delete(NoteDraftFile.class, "noteId=?", noteId);
    }
}

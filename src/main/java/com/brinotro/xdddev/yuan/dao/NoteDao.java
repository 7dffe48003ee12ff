/*
 * Reads and updates notes, and keeps the named note lists in the store table consistent when a
 * note is deleted or a draft is published. The lists point to notes by combinId, which is built
 * from createAt in milliseconds and the note id. So both deletion and draft replacement rebuild
 * that key from a Note object before touching the store table.
 */
package com.brinotro.xdddev.yuan.dao;

import android.content.ContentValues;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.util.MiscUtils;

import java.util.List;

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

    /** 待发的草稿，按存入顺序 */
    public static List<Note> getDrafts() {
        return StoreMgr.query(Note.class, "draft=?", "1");
    }

    /** 已传完的附件个数，续传时从这里开始 */
    public static void updateUpFileIndex(String id, int index) {
        ContentValues cv = new ContentValues();
        cv.put("upFileIndex", String.valueOf(index));
        StoreMgr.update(Note.class, cv, "id=?", id);
    }

    /** 附件上传结果（JSON 数组） */
    public static void updateAttachments(String id, String attachments) {
        ContentValues cv = new ContentValues();
        cv.put("attachments", attachments);
        StoreMgr.update(Note.class, cv, "id=?", id);
    }

    public static void deleteNoteById(String id) {
        StoreMgr.delete(Note.class, "id=?", id);
    }

    /** 删除动态，并把它从各个动态列表里去掉 */
    public static void deleteNoteInStoreById(String id) {
        // The note is read first because its createAt is needed to rebuild the combinId; if no
        // note is found, only the note row delete runs.
        Note note = getNoteByID(id);
        if (note != null) {
            StoreMgr.removeFromAll(MiscUtils.getCombinId(note.createAt.getTimeInMillis(), id));
        }
        deleteNoteById(id);
    }

    /** 草稿发出后换成发布的动态：各列表里草稿的位置改为新动态，草稿删除 */
    public static void replaceDraft(Note draft, Note published) {
        ContentValues cv = new ContentValues();
        cv.put("combinId", MiscUtils.getCombinId(published.createAt.getTimeInMillis(), published.id));
        // Every store row of the current account that points at the draft's combinId, in any list,
        // is repointed to the published note's combinId before the draft row is removed.
        XddApp.database.update("store", cv, "accountIdentity=? AND combinId=?", new String[]{StoreMgr.account(),
                MiscUtils.getCombinId(draft.createAt.getTimeInMillis(), draft.id)});
        deleteNoteById(draft.id);
    }
}

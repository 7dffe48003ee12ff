/*
 * Key-value storage over the "dictionary" table, keyed by type and name, with string values. The
 * typed helpers store numbers and flags as text. The per-account ones use StoreMgr.account() as
 * the name, so each account has its own values. getString falls back to a default when no row
 * matches, and save inserts with replace on conflict.
 */
package com.brinotro.xdddev.yuan.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinotro.xdddev.yuan.XddApp;

/**
 * 键值表：type 区分用途，name 多为用户id。
 */
public class DictionaryDao {

    private static final String TYPE_FIRST_SIGN_IN = "com.brinotro.dictionary.type.first_sign_in";

    /** 记下当前账号是否第一次登录 */
    public static void setFirstTimeStatus(boolean firstTime) {
        // Stored as "1" or "0".
        save(TYPE_FIRST_SIGN_IN, StoreMgr.account(), firstTime ? "1" : "0");
    }

    private static final String TYPE_NOTIFY_SOUND = "com.brinotro.dictionary.type.notify_sound";
    private static final String TYPE_SERVICE_NOTE_COUNT = "com.brinotro.dictionary.type.service_note_count";
    private static final String TYPE_SERVICE_CHAT_COUNT = "com.brinotro.dictionary.type.service_chat_count";

    /** 新消息是否响提示音，当前账号的设置，默认响 */
    public static boolean getNotifySoundEnabled() {
        // Only a stored "0" turns sound off; no row, or any other value, means on.
        return !"0".equals(getString(TYPE_NOTIFY_SOUND, StoreMgr.account(), "1"));
    }

    public static void setNotifySoundEnabled(boolean enabled) {
        save(TYPE_NOTIFY_SOUND, StoreMgr.account(), enabled ? "1" : "0");
    }

    /** 小秘书（服务号）未读的动态数 */
    public static int getServiceNoteUnreadCount() {
        // Parsed from the stored text; when there is no row the default "0" gives 0.
        return Integer.parseInt(getString(TYPE_SERVICE_NOTE_COUNT, StoreMgr.account(), "0"));
    }

    public static void setServiceNoteCount(int count) {
        save(TYPE_SERVICE_NOTE_COUNT, StoreMgr.account(), String.valueOf(count));
    }

    /** 小秘书（服务号）未读的聊天消息数 */
    public static int getServiceChatUnreadCount() {
        return Integer.parseInt(getString(TYPE_SERVICE_CHAT_COUNT, StoreMgr.account(), "0"));
    }

    /** 没有这一项时返回 def */
    public static String getString(String type, String name, String def) {
        // Matches both type and name exactly, and only the first row is read.
        Cursor c = XddApp.database.query("dictionary", new String[]{"value"}, "type=? AND name=?",
                new String[]{type, name}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : def;
        } finally {
            // Closed in finally, so the cursor is released even if reading throws.
            c.close();
        }
    }

    public static void save(String type, String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("name", name);
        cv.put("value", value);
        // With CONFLICT_REPLACE, a row that clashes with a unique constraint replaces the old row
        // instead of failing.
        XddApp.database.insertWithOnConflict("dictionary", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static final String KEY_PUBLISH_PROGRESS = "com.brinotro.dictionary.key.publish_progress";

    /** 草稿已上传的百分比，没有记录时为 0 */
    public static int getPublishProgress(String noteId) {
        // Keyed by note id rather than by account; with no row the result is 0.
        return Integer.parseInt(getString(KEY_PUBLISH_PROGRESS, noteId, "0"));
    }

    public static void savePublishProgress(String noteId, int progress) {
        save(KEY_PUBLISH_PROGRESS, noteId, String.valueOf(progress));
    }

    /**
     * After removal, getPublishProgress returns 0 for this note again.
     */
    public static void removePublishProgress(String noteId) {
        remove(KEY_PUBLISH_PROGRESS, noteId);
    }

    /** 删除 type 下 name 的一项 */
    public static void remove(String type, String name) {
        // Removing an entry that does not exist deletes nothing.
        XddApp.database.delete("dictionary", "type=? AND name=?", new String[]{type, name});
    }
}

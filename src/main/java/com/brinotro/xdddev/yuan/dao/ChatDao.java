/*
 * Reads and writes chat rows in the local store: lookups by id or by member, and a full list
 * sorted newest-updated first.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Chat;

import java.util.List;

/**
 * 当前账号的会话。
 */
public class ChatDao {

    public static Chat getChatByID(String id) {
        // A null id returns null without querying.
        return id == null ? null : StoreMgr.first(Chat.class, "id=?", id);
    }

    /** 全部会话，新的在前 */
    public static List<Chat> listAll() {
        return StoreMgr.queryOrdered(Chat.class, "updateAt DESC", null);
    }

    /** 和这个用户的单聊，没有时为 null */
    public static Chat getChatByUserId(String userId) {
        // The id is wrapped in double quotes inside the pattern, so user "12" does not match a
        // member "123"; this relies on members holding quoted ids.
        return StoreMgr.first(Chat.class, "type=0 AND members LIKE ?", "%\"" + userId + "\"%");
    }

    /** 按 id 存入或改写 */
    public static void save(Chat chat) {
        // The row found by id is passed to StoreMgr.save, which uses it to decide between insert
        // and rewrite.
        StoreMgr.save(chat, getChatByID(chat.id));
    }

    public static void update(Chat chat) {
        StoreMgr.update(chat);
    }

    public static void deleteChatById(String id) {
        StoreMgr.delete(Chat.class, "id=?", id);
    }
}

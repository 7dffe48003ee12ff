/*
 * Thin layer over DictionaryDao: each value is a string stored under type "chat_extra." + kind and
 * the chat id as name.
 */
package com.brinotro.xdddev.yuan.dao;

/**
 * 会话的附加数据（kind 1 未读数，kind 2 草稿），存在键值表里：type 为 "chat_extra." + kind，name 为会话id。
 */
public class ChatExtraDao {

    /** 会话的未读数（kind 1），没有时为 0 */
    public static int getUnread(String chatId) {
        return Integer.parseInt(DictionaryDao.getString("chat_extra.1", chatId, "0"));
    }

    public static void save(String chatId, int kind, String value) {
        DictionaryDao.save("chat_extra." + kind, chatId, value);
    }

    public static void removeByChatId(String chatId, int kind) {
        DictionaryDao.remove("chat_extra." + kind, chatId);
    }

    /** 会话的未读数加上 count */
    public static void addUnread(String chatId, int count) {
        // Reads, adds and writes back: an unread count of 3 plus count 2 saves "5". A negative
        // count lowers the total.
        save(chatId, 1, String.valueOf(getUnread(chatId) + count));
    }
}

package com.brinotro.xdddev.yuan.dao;

/**
 * 会话的附加数据（kind 1 未读数，kind 2 草稿），存在键值表里：type 为 "chat_extra." + kind，name 为会话id。
 */
public class ChatExtraDao {

    public static void removeByChatId(String chatId, int kind) {
        DictionaryDao.remove("chat_extra." + kind, chatId);
    }

    /** 会话的未读数加上 count */
    public static void addUnread(String chatId, int count) {
        int unread = Integer.parseInt(DictionaryDao.getString("chat_extra.1", chatId, "0"));
        DictionaryDao.save("chat_extra.1", chatId, String.valueOf(unread + count));
    }
}

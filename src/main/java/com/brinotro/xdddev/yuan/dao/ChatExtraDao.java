package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.XddApp;

/**
 * 会话的附加数据（kind 1 未读数，kind 2 草稿），存在键值表里：type 为 "chat_extra." + kind，name 为会话id。
 */
public class ChatExtraDao {

    public static void removeByChatId(String chatId, int kind) {
        XddApp.database.delete("dictionary", "type=? AND name=?", new String[]{"chat_extra." + kind, chatId});
    }
}

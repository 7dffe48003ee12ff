/*
 * Handles the message rows of a chat: a time-sorted listing, inserts by id without duplicates, and
 * a local marker row recording removal from a group.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.ChatEntry;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 会话里的消息。
 */
public class ChatEntryDao {

    /** 按发送时间排列 */
    public static List<ChatEntry> getChatEntriesByChatId(String chatId) {
        List<ChatEntry> list = StoreMgr.query(ChatEntry.class, "chatId=?", chatId);
        // Sorted in memory by createAt, oldest first. Equal times keep query order, because
        // Collections.sort is stable.
        Collections.sort(list, new Comparator<ChatEntry>() {
            @Override
            public int compare(ChatEntry a, ChatEntry b) {
                return a.createAt.compareTo(b.createAt);
            }
        });
        return list;
    }

    /** 按 id 存入，已有的跳过 */
    public static void insertIfAbsent(ChatEntry entry) {
        // Checks the id first, so inserting the same message twice stores it once.
        if (StoreMgr.first(ChatEntry.class, "id=?", entry.id) == null) {
            StoreMgr.insert(entry);
        }
    }

    /** 记下自己已被群主移出这个群 */
    public static void insertKickedChatEntry(String chatId, String ownerId) {
        ChatEntry entry = new ChatEntry();
        // A fixed id per chat means repeated kicks from the same chat add only one marker entry.
        entry.id = "kicked_" + chatId;
        entry.chatId = chatId;
        entry.senderId = ownerId;
        entry.createAt = Calendar.getInstance();
        entry.kicked = true;
        insertIfAbsent(entry);
    }

    public static void deleteChatEntryByChatId(String chatId) {
        StoreMgr.delete(ChatEntry.class, "chatId=?", chatId);
    }
}

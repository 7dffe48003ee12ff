/*
 * Answers whether a note is in the current account's favorite list by matching the end of the
 * combinIds stored in the store table.
 */
package com.brinotro.xdddev.yuan.dao;

import android.database.Cursor;

import com.brinotro.xdddev.yuan.XddApp;

/**
 * 当前账号收藏的动态，存在收藏列表（StoreMgr.openFavoriteStore）里。
 */
public class FavoriteDao {

    public static boolean isFavorite(String noteId) {
        // The backslash escapes the underscore so it is matched literally, which means the pattern
        // finds any combinId ending in "_" followed by noteId.
        Cursor c = XddApp.database.query("store", new String[]{"identity"},
                "accountIdentity=? AND name=? AND combinId LIKE ? ESCAPE '\\'",
                new String[]{StoreMgr.account(), "favorite", "%\\_" + noteId}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}

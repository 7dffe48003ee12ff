/*
 * Keeps the list of system covers, which saveCovers replaces as a whole.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Picture;

import java.util.List;

/**
 * 系统封面。
 */
public class PictureDao {

    public static List<Picture> getAllCovers() {
        return StoreMgr.query(Picture.class, null);
    }

    /** 用服务器给出的列表替换本地的系统封面 */
    public static void saveCovers(List<Picture> covers) {
        // A null where clears every row, and then the new list is inserted in its given order.
        StoreMgr.delete(Picture.class, null);
        for (Picture p : covers) {
            StoreMgr.insert(p);
        }
    }
}

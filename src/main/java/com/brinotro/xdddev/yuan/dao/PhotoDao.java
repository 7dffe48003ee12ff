/*
 * Queries, saves and deletes photos; the user list is filtered by owner and action, and save is
 * keyed by photo id.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Photo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 当前账号取到的封面、头像历史和相册照片。
 */
public class PhotoDao {

    /** 用户的封面（action "cover"）或头像（"icon"）历史；action 为 null 时是相册照片。最新的在前，不会为 null */
    public static List<Photo> getPhotoListByUserId(String userId, String action) {
        // In SQL, "action=?" never matches NULL, so album photos need the separate IS NULL query.
        List<Photo> photos = action == null
                ? StoreMgr.query(Photo.class, "owner=? AND action IS NULL", userId)
                : StoreMgr.query(Photo.class, "owner=? AND action=?", userId, action);
        Collections.sort(photos, new Comparator<Photo>() {
            @Override
            public int compare(Photo a, Photo b) {
                // Comparing b to a reverses the natural order of lastModified, so the newest photo
                // comes first.
                return b.lastModified.compareTo(a.lastModified);
            }
        });
        return photos;
    }

    /** 按 id 存入或改写 */
    public static void save(Photo photo) {
        StoreMgr.save(photo, StoreMgr.first(Photo.class, "id=?", photo.id));
    }

    public static void deletePhoto(String id) {
        StoreMgr.delete(Photo.class, "id=?", id);
    }
}

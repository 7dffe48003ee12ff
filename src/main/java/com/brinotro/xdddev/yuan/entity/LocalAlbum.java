/*
 * Builds the list of device photo albums by querying the media store for the bucket of each image,
 * newest first, and grouping rows by bucket id with a running count. getDefaultAlbum takes the
 * first entry of that list.
 */
package com.brinotro.xdddev.yuan.entity;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备媒体库中的一个相册（bucket）。
 */
public class LocalAlbum implements Serializable {

    /**
     * Column order matters: index 0 is read as the bucket id and index 1 as its display name.
     */
    private static final String[] PROJECTION = {MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

    public String id;
    public String name;
    public int count;

    /**
     * 按最新图片排序的相册列表。
     */
    public static List<LocalAlbum> getAlbums(Context context) {
        List<LocalAlbum> albums = new ArrayList<LocalAlbum>();
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor yields an empty list rather than an error.
        if (c == null) {
            return albums;
        }
        try {
            while (c.moveToNext()) {
                String bucketId = c.getString(0);
                LocalAlbum album = null;
                // Linear search over the albums found so far. Rows arrive newest first, so each
                // album is created at its newest image and the list ends up ordered by newest
                // image.
                for (LocalAlbum a : albums) {
                    if (a.id.equals(bucketId)) {
                        album = a;
                        break;
                    }
                }
                if (album == null) {
                    album = new LocalAlbum();
                    album.id = bucketId;
                    album.name = c.getString(1);
                    albums.add(album);
                }
                // Adds one per image row, e.g. three photos in one bucket give count 3.
                album.count++;
            }
        } finally {
            c.close();
        }
        return albums;
    }

    /**
     * 默认相册：含最新图片的相册，没有图片时返回 null。
     */
    public static LocalAlbum getDefaultAlbum(Context context) {
        List<LocalAlbum> albums = getAlbums(context);
        return albums.isEmpty() ? null : albums.get(0);
    }
}

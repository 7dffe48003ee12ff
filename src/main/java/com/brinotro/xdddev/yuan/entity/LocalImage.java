/*
 * Reads the images of one album from the device media store, newest first, as pairs of media id
 * and file path.
 */
package com.brinotro.xdddev.yuan.entity;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备媒体库中的一张图片。
 */
public class LocalImage {

    public long id;
    public String path;

    /**
     * 相册中的图片，最新的在前。
     */
    public static List<LocalImage> getImagesFromAlbum(Context context, String albumId) {
        List<LocalImage> images = new ArrayList<LocalImage>();
        // Filters by BUCKET_ID, the same id LocalAlbum produces; column 0 is the media id and
        // column 1 the file path.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{albumId},
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor gives an empty list.
        if (c == null) {
            return images;
        }
        try {
            while (c.moveToNext()) {
                LocalImage image = new LocalImage();
                image.id = c.getLong(0);
                image.path = c.getString(1);
                images.add(image);
            }
        } finally {
            // Closed in finally, so an exception while reading still releases the cursor.
            c.close();
        }
        return images;
    }
}

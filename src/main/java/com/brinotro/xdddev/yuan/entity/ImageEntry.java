/*
 * Carries one picked image between screens as JSON. fromLocalImage starts it from a media store
 * image, toJson and fromJson convert it, and parseFilterStringList rebuilds a list of them.
 * originalPath keeps the source while actualPath can point to a filtered copy.
 */
package com.brinotro.xdddev.yuan.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布时选中的一张图片：originalPath 是相册里的原图，actualPath 是滤镜处理后要上传的图。
 * 在界面之间以 JSON 字符串传递。
 */
public class ImageEntry {

    /** 媒体库中的 id；-1 表示拍照格子，-2 表示添加格子 */
    public long id;
    public String originalPath;
    public String actualPath;

    public ImageEntry() {
    }

    public static ImageEntry fromLocalImage(LocalImage image) {
        ImageEntry ie = new ImageEntry();
        ie.id = image.id;
        ie.originalPath = image.path;
        // Both paths start at the same file until a filtered copy replaces actualPath.
        ie.actualPath = image.path;
        return ie;
    }

    public static ImageEntry fromJson(String json) {
        ImageEntry ie = new ImageEntry();
        try {
            JSONObject jo = new JSONObject(json);
            // Missing keys give id 0 and null paths; malformed JSON leaves the same defaults.
            ie.id = jo.optLong("id", 0);
            ie.originalPath = jo.optString("originalPath", null);
            ie.actualPath = jo.optString("actualPath", null);
        } catch (JSONException e) {
            // 解析失败时返回空的 entry
        }
        return ie;
    }

    public String toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", id);
            // putOpt skips null paths, so fromJson reads them back as null.
            jo.putOpt("originalPath", originalPath);
            jo.putOpt("actualPath", actualPath);
        } catch (JSONException e) {
            // 不会发生
        }
        return jo.toString();
    }

    public static List<ImageEntry> parseFilterStringList(List<String> list) {
        List<ImageEntry> entries = new ArrayList<ImageEntry>();
        // A null list yields an empty list, and the input order is kept.
        if (list != null) {
            for (String s : list) {
                entries.add(fromJson(s));
            }
        }
        return entries;
    }
}

/*
 * Loads the province and city list from a raw resource into memory once, then answers lookups by
 * scanning it. all is synchronized, so concurrent first calls read the file only once.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.entity.Area;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 省份和城市，随应用带在 res/raw/area.txt 里：每行“编号 TAB 名字 TAB 上级编号”，省份没有上级编号。
 */
public class AreaDao {

    private static List<Area> sAreas;

    private static synchronized List<Area> all() {
        if (sAreas == null) {
            List<Area> areas = new ArrayList<Area>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        XddApp.context.getResources().openRawResource(R.raw.area), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // A limit of -1 keeps trailing empty fields, so a province line ending in a
                    // tab gives three columns with an empty third.
                    String[] cols = line.split("\t", -1);
                    // Lines with fewer than two columns are skipped.
                    if (cols.length >= 2) {
                        Area area = new Area();
                        area.code = cols[0];
                        area.name = cols[1];
                        // A missing third column becomes "", which getAreas treats as a province.
                        area.pcode = cols.length > 2 ? cols[2] : "";
                        areas.add(area);
                    }
                }
                reader.close();
            } catch (IOException e) {
                // sAreas stays null, so a later call tries the read again.
                throw new IllegalStateException(e);
            }
            sAreas = areas;
        }
        return sAreas;
    }

    /** 没有这个编号时为 null */
    public static Area getAreaByCode(String code) {
        for (Area area : all()) {
            // Linear scan. A null code never equals a stored code, so it returns null.
            if (area.code.equals(code)) {
                return area;
            }
        }
        return null;
    }

    /** parentCode 为 null 时是全部省份，否则是这个省份的城市 */
    public static List<Area> getAreas(String parentCode) {
        List<Area> list = new ArrayList<Area>();
        for (Area area : all()) {
            // With a parent code, only exact matches on pcode count; a code with no cities gives
            // an empty list.
            if (parentCode == null ? area.pcode.length() == 0 : parentCode.equals(area.pcode)) {
                list.add(area);
            }
        }
        return list;
    }
}

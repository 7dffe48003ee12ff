/*
 * Builds user and pinyin maps like the contact lists use and checks the pinyin of two names. It
 * then sorts them with PinyinSortUtil and checks where each initial letter starts.
 */
package com.brinotro.xdddev.yuan.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** 联系人列表按姓名拼音排序（TeacherActivity、ViewClassActivity 的做法） */
public class PinyinSortUtilTest {

    @Test
    public void namesSortByPinyinWithNonLettersLast() {
        String[] names = {"张三", "123", "王五", "曾小华", "林一", "Tom", "李四", "阿明", "单田芳"};
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String name : names) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("user", name);
            map.put("pinyin", HanziToPinyin.getFullTokenLowerString(name));
            list.add(map);
        }
        // The first characters must come out as zeng and shan, their surname readings.
        assertEquals("zeng xiao hua", list.get(3).get("pinyin"));
        assertEquals("shan tian fang", list.get(8).get("pinyin"));

        Collections.sort(list, PinyinSortUtil.getPinyinSortAdvacedFromMap());
        List<Object> sorted = new ArrayList<Object>();
        for (Map<String, Object> map : list) {
            sorted.add(map.get("user"));
        }
        // The Latin name sorts in among the pinyin names, and "123" goes last.
        assertEquals("[阿明, 李四, 林一, 单田芳, Tom, 王五, 曾小华, 张三, 123]", sorted.toString());
        // Each initial maps to the index of its first entry. Non-letters come under "#", here
        // index 8.
        assertEquals("{a=0, l=1, s=3, t=4, w=5, z=6, #=8}", PinyinSortUtil.getSortedConnectionsIndexMap(list).toString());
    }
}

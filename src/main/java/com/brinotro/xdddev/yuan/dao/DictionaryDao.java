package com.brinotro.xdddev.yuan.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.brinotro.xdddev.yuan.XddApp;

/**
 * 键值表：type 区分用途，name 多为用户id。
 */
public class DictionaryDao {

    private static final String TYPE_FIRST_SIGN_IN = "com.brinotro.dictionary.type.first_sign_in";

    /** 记下当前账号是否第一次登录 */
    public static void setFirstTimeStatus(boolean firstTime) {
        save(TYPE_FIRST_SIGN_IN, StoreMgr.account(), firstTime ? "1" : "0");
    }

    private static void save(String type, String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("name", name);
        cv.put("value", value);
        XddApp.database.insertWithOnConflict("dictionary", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

/*
 * Reads and writes single values in the private preferences file "xdd_data_yuan" through
 * XddApp.context, which must be set before any call. Each put opens an editor, writes one key and
 * calls commit, which writes to disk on the calling thread before returning. Each get returns a
 * fixed default when the key is absent.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.HashSet;

public class SpUtils {

    //保存，返回String
    public static void putString(String key,String value){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= sp.edit();
        edit.putString(key,value);
        edit.commit();
    }
    public static String getString(String key){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        // Returns null for a key that was never stored.
        return sp.getString(key,null);
    }


    //保存，返回int
    public static void putInt(String key,int value){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= sp.edit();
        edit.putInt(key,value);
        edit.commit();
    }
    public static int getInt(String key){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        // A missing key reads as 0, so a stored 0 and an absent key look the same; a key stored
        // under another type makes getInt throw ClassCastException.
        return sp.getInt(key,0);
    }



    //保存，返回float
    public static void putFloat(String key,float value){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= sp.edit();
        edit.putFloat(key,value);
        edit.commit();
    }
    public static float getFloat(String key){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        // A missing key reads as 0f, the same as a stored zero.
        return sp.getFloat(key,0);
    }



    //保存，返回boolean
    public static void putBoolean(String key,boolean value){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit= sp.edit();
        edit.putBoolean(key,value);
        edit.commit();
    }
    public static boolean getBoolean(String key){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        // A missing key reads as false, the same as an explicit false.
        return sp.getBoolean(key,false);
    }

   //保存，返回set
    public static void putset(String key, HashSet set){
        SharedPreferences sharedPreferences = XddApp.context.getSharedPreferences("xdd_data_yuan",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=sharedPreferences.edit();
        // Elements must be Strings, since putStringSet takes a Set<String>; the raw HashSet
        // parameter does not let the compiler check that.
        edit.putStringSet(key,set);
        edit.commit();
    }
    public static HashSet getSet(String key){
        SharedPreferences sp=  XddApp.context.getSharedPreferences("xdd_data_yuan", Context.MODE_PRIVATE);
        // Returns null when the key is absent; otherwise the stored set comes back cast to
        // HashSet.
        return (HashSet)sp.getStringSet(key,null);
    }

}

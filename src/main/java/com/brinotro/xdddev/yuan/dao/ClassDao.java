package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.ClassEntity;

/**
 * 当前账号看到的班级。
 */
public class ClassDao {

    public static void deleteClassById(String classId) {
        StoreMgr.delete(ClassEntity.class, "id=?", classId);
    }
}

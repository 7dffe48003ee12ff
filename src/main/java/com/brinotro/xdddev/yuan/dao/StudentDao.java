package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Student;

/**
 * 各班的学生。
 */
public class StudentDao {

    public static Student getStudentByUserId(String userId) {
        return StoreMgr.first(Student.class, "userId=?", userId);
    }

    public static void insert(Student student) {
        StoreMgr.insert(student);
    }

    public static void update(Student student) {
        StoreMgr.update(student);
    }

    public static void deleteByStudentUserId(String userId) {
        StoreMgr.delete(Student.class, "userId=?", userId);
    }

    /** 删掉班里的所有学生 */
    public static void removedStudentsInClass(String classId) {
        StoreMgr.delete(Student.class, "classId=?", classId);
    }
}

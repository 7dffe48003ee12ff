/*
 * Reads, writes and deletes students by user id or class id, and can order the students of a class
 * by the full lowercase pinyin of each name.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.util.HanziToPinyin;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各班的学生。
 */
public class StudentDao {

    public static Student getStudentByUserId(String userId) {
        // If several rows share the userId, the one with the lowest identity is returned.
        return StoreMgr.first(Student.class, "userId=?", userId);
    }

    /** 班里的学生，按存入顺序 */
    public static List<Student> getStudentsByClassId(String classId) {
        return StoreMgr.query(Student.class, "classId=?", classId);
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

    /** 班里的学生，按姓名拼音排序 */
    public static List<Student> getStudentByClassIdSorted(String classId) {
        List<Student> list = getStudentsByClassId(classId);
        // Pinyin is computed once for each student before sorting, not on every comparison; the
        // map is keyed by the Student objects themselves.
        final Map<Student, String> pinyin = new HashMap<Student, String>();
        for (Student s : list) {
            pinyin.put(s, HanziToPinyin.getFullTokenLowerString(s.name));
        }
        Collections.sort(list, new Comparator<Student>() {
            @Override
            public int compare(Student lhs, Student rhs) {
                // The comparison is on the lowercase pinyin strings, so names are ordered
                // alphabetically by their romanized sound rather than by character code.
                return pinyin.get(lhs).compareTo(pinyin.get(rhs));
            }
        });
        return list;
    }
}

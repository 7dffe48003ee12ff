/*
 * Queries class rows in the local store by id, by class user id, by school, or by the current
 * profile's chargeOf list. The withUser filter drops any class whose class user has no local User
 * row. getClassByIdWithParent also collects the class's parent users from two sources.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 当前账号看到的班级。withUser 为 true 的查询只给出班级账号（User）已存在本地的班级。
 */
public class ClassDao {

    public static ClassEntity getClassById(String classId) {
        return StoreMgr.first(ClassEntity.class, "id=?", classId);
    }

    /** 按班级账号的 id 找班级，没有时为 null */
    public static ClassEntity getClassByUserId(String classUserId) {
        // Defaults withUser to true, so a class without a local User gives null.
        return getClassByUserId(classUserId, true);
    }

    public static ClassEntity getClassByUserId(String classUserId, boolean withUser) {
        List<ClassEntity> list = withUser(StoreMgr.query(ClassEntity.class, "userId=?", classUserId), withUser);
        // When several rows share the user id, the first one left after filtering is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /** 班级，并带上班里的家长（取班级家长时存下的，及本地班里学生的爸爸、妈妈） */
    public static ClassEntity getClassByIdWithParent(String classId) {
        ClassEntity cls = getClassById(classId);
        if (cls != null) {
            // Replaces any existing parents list with a new one on each call.
            cls.parents = new ArrayList<User>();
            // A LinkedHashSet drops ids found in both sources and keeps first-seen order: parents
            // stored under the class come first, then the students' dads and moms.
            Set<String> ids = new LinkedHashSet<String>();
            for (User u : StoreMgr.query(User.class, "clsUserId=?", cls.userId)) {
                if (u.isParent()) {
                    ids.add(u.id);
                }
            }
            for (Student s : StudentDao.getStudentsByClassId(classId)) {
                ids.add(s.dadUserId);
                ids.add(s.momUserId);
            }
            for (String id : ids) {
                // Ids with no local User are skipped, so the list holds only users present in the
                // store.
                User parent = UserDao.getUserByIdIfExist(id);
                if (parent != null) {
                    cls.parents.add(parent);
                }
            }
        }
        return cls;
    }

    /** 当前学校的班级 */
    public static List<ClassEntity> getSchoolClasses(boolean withUser) {
        return getSchoolClasses(AccountDao.getCurrentSchoolId(), withUser);
    }

    public static List<ClassEntity> getSchoolClasses(String schoolId, boolean withUser) {
        if (schoolId == null) {
            // With no current account there is no school id, so the result is an empty list.
            return new ArrayList<ClassEntity>();
        }
        return withUser(StoreMgr.query(ClassEntity.class, "schoolId=?", schoolId), withUser);
    }

    /** 当前用户负责的班级（班级账号在 chargeOf 里） */
    public static List<ClassEntity> getMyClasses(boolean withUser) {
        List<ClassEntity> mine = new ArrayList<ClassEntity>();
        Profile profile = ProfileDao.getCurrent();
        // Without a profile or a chargeOf list, the result is empty.
        if (profile != null && profile.hasChargeOf()) {
            // Scans every local class and keeps those whose class user id is in chargeOf.
            for (ClassEntity cls : StoreMgr.query(ClassEntity.class, null)) {
                if (profile.chargeOf.contains(cls.userId)) {
                    mine.add(cls);
                }
            }
        }
        return withUser(mine, withUser);
    }

    /** 按 id 存入或改写 */
    public static void save(ClassEntity cls) {
        StoreMgr.save(cls, getClassById(cls.id));
    }

    public static void deleteClassById(String classId) {
        StoreMgr.delete(ClassEntity.class, "id=?", classId);
    }

    private static List<ClassEntity> withUser(List<ClassEntity> list, boolean withUser) {
        if (withUser) {
            // Walks backwards so that removing index i does not shift entries not yet checked. It
            // changes the list passed in and returns that same list.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (UserDao.getUserByIdIfExist(list.get(i).userId) == null) {
                    list.remove(i);
                }
            }
        }
        return list;
    }
}

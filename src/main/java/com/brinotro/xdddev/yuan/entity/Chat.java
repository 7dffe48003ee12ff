/*
 * Models a conversation whose members list holds user ids, including the current user's.
 * getMembers and getOther turn those ids into User objects through UserDao. The type code decides
 * whether it is a class or staff group.
 */
package com.brinotro.xdddev.yuan.entity;

import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.UserDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 会话。type：0 单聊，1 群聊，2 班级群，3 职工群（后两种是系统群，不能改名、加人、删除）。
 * members 是成员的用户id（含自己）。
 */
public class Chat extends AbstractUserSpecEntity {

    public String id;
    public int type;
    public String name;
    public String ownerId;
    public List<String> members = new ArrayList<String>();
    /** 最后一条消息（没有时为建立）的时间 */
    public Calendar updateAt;

    /** 成员资料，没存过的用户是只有 id 的占位用户 */
    public List<User> getMembers() {
        List<User> users = new ArrayList<User>();
        // Results follow the order of members, and each id is looked up separately, so n members
        // mean n UserDao calls.
        for (String id : members) {
            users.add(UserDao.getUserByID(id));
        }
        return users;
    }

    /** 单聊的对方，没有时为 null */
    public User getOther() {
        String me = AccountDao.getCurrentUserId();
        for (String id : members) {
            if (!id.equals(me)) {
                return UserDao.getUserByID(id);
            }
        }
        return null;
    }

    public boolean isClassChat() {
        return type == 2;
    }

    public boolean isStaffChat() {
        return type == 3;
    }
}

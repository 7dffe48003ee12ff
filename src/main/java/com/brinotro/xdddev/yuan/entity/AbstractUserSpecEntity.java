/*
 * Marks rows that belong to an account: StoreMgr stamps accountIdentity with the current account's
 * userid on insert and update, and filters queries by it.
 */
package com.brinotro.xdddev.yuan.entity;

import com.brinotro.xdddev.yuan.dao.AccountDao;

/**
 * 属于某个登录账号的数据（学校、班级、学生、动态……）。同一数据库里存着多个账号的数据，
 * 每行用 accountIdentity 区分，只有当前账号的数据可见。用户资料是公共的，不在此列。
 */
public abstract class AbstractUserSpecEntity extends AbstractEntity {

    public String accountIdentity;

    /** 当前账号的标识（其 userid），没有当前账号时为 null */
    public static String buildAccountIdentity() {
        Account current = AccountDao.getCurrent();
        return current == null ? null : current.userid;
    }
}

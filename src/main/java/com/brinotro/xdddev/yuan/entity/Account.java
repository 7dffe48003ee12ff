/*
 * Describes a saved login and changes which account is current, leaving all storage to AccountDao.
 */
package com.brinotro.xdddev.yuan.entity;

import com.brinotro.xdddev.yuan.dao.AccountDao;

/**
 * 登录过的账号。status 为 1 的是当前账号；token 为空表示已退出。
 */
public class Account {

    public String userid;
    public String token;
    public String schoolId;
    /** 登录名（邮箱、手机号或ID） */
    public String accountString;
    public int status;

    /** 当前却没有凭据的账号只是在试用，不算登录 */
    public boolean isDemo() {
        return token == null || token.length() == 0;
    }

    /** 设为当前账号；沿用已存的登录名 */
    public void activate() {
        // The stored copy is looked up first so the login name is kept when the caller's object
        // has none.
        Account stored = AccountDao.getAccountByUserId(userid);
        if (accountString == null && stored != null) {
            accountString = stored.accountString;
        }
        AccountDao.resetAccount();
        status = 1;
        AccountDao.updateAccount(this);
    }

    /** 切换学校后服务器给出新的用户id和token */
    public void switchSchool(String userId, String token, String schoolId) {
        // The row under the old userid is deleted first, since the userid is replaced just below.
        AccountDao.deleteAccountByUserId(userid);
        this.userid = userId;
        this.token = token;
        this.schoolId = schoolId;
        AccountDao.updateAccount(this);
    }

    /** 退出当前账号：清掉token，账号留在列表里以便再次登录 */
    public static void logoff() {
        Account current = AccountDao.getCurrent();
        if (current != null) {
            // Status 0 means the account is no longer current, while its row stays in the table.
            current.token = null;
            current.status = 0;
            AccountDao.updateAccount(current);
        }
    }
}

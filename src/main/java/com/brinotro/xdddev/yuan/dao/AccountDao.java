/*
 * Stores accounts in the local store. The current account is the row with status 1, and the
 * lookups build on getCurrent, returning null when there is none.
 */
package com.brinotro.xdddev.yuan.dao;

import android.content.ContentValues;
import android.util.Base64;

import com.brinotro.xdddev.yuan.entity.Account;

import java.nio.charset.Charset;
import java.util.List;

/**
 * 登录过的账号。当前账号是 status 为 1 的那个，它的 userid:token 是请求的凭据。
 */
public class AccountDao {

    /** 小秘书（系统账号）的用户id */
    public static String secretaryId = "10000";

    public static Account getCurrent() {
        return StoreMgr.first(Account.class, "status=1");
    }

    public static String getCurrentUserId() {
        Account current = getCurrent();
        return current == null ? null : current.userid;
    }

    /** 当前账号所在学校的 id，没有当前账号时为 null */
    public static String getCurrentSchoolId() {
        Account current = getCurrent();
        return current == null ? null : current.schoolId;
    }

    public static List<Account> getAccounts() {
        return StoreMgr.query(Account.class, null);
    }

    public static Account getAccountByUserId(String userid) {
        return StoreMgr.first(Account.class, "userid=?", userid);
    }

    /** 所有账号都不再是当前账号 */
    public static void resetAccount() {
        ContentValues cv = new ContentValues();
        cv.put("status", 0);
        // A null where clause updates every row, so no account is current afterwards.
        StoreMgr.update(Account.class, cv, null);
    }

    /** 按 userid 存入或改写 */
    public static void updateAccount(Account account) {
        // Looks up the userid to choose between insert and update, so each userid is stored only
        // once.
        if (getAccountByUserId(account.userid) == null) {
            StoreMgr.insert(account);
        } else {
            StoreMgr.update(Account.class, StoreMgr.values(account), "userid=?", account.userid);
        }
    }

    public static void deleteAccountByUserId(String userid) {
        StoreMgr.delete(Account.class, "userid=?", userid);
    }

    public static void deleteCurrentAccountByUserId() {
        Account current = getCurrent();
        if (current != null) {
            deleteAccountByUserId(current.userid);
        }
    }

    /** 删掉所有存着的账号 */
    public static void clean() {
        // A null where clause deletes every row.
        StoreMgr.delete(Account.class, null);
    }

    /** 请求头 Authorization 的值，没有当前账号时为 null */
    public static String getAuthHeader() {
        Account current = getCurrent();
        if (current == null) {
            return null;
        }
        // For userid "7" and token "t", this encodes the UTF-8 bytes of "7:t".
        byte[] auth = (current.userid + ":" + current.token).getBytes(Charset.forName("UTF-8"));
        // NO_WRAP keeps the encoded value on one line, as a header value cannot contain line
        // breaks.
        return "Basic " + Base64.encodeToString(auth, Base64.NO_WRAP);
    }
}

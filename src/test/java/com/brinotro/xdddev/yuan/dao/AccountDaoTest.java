/*
 * Tests AccountDao's notion of a current account. The signIn helper copies what a sign-in reply
 * stores: it resets the accounts and saves one with status 1. The tests check that activating
 * another account or logging off moves or clears the current account and its Basic auth header
 * while keeping the stored rows. They also check that profile and school data saved under one
 * account are visible only while that account is current.
 */
package com.brinotro.xdddev.yuan.dao;

import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The current-account switch every request's credentials and every account's data rest on
 * (XddApp.onCreate has opened the database).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDaoTest {

    private static Account signIn(String userid, String token, String loginName) {
        // what AccountProtocol does with a sign-in reply
        Account account = new Account();
        account.userid = userid;
        account.token = token;
        account.accountString = loginName;
        account.status = 1;
        // Resetting before the update leaves this account as the only current one.
        AccountDao.resetAccount();
        AccountDao.updateAccount(account);
        return account;
    }

    @Test
    public void activatingMakesCurrentAndLogoffClearsIt() {
        signIn("u1", "t1", "13800000001");
        Account reset = new Account();
        reset.userid = "u2";
        reset.token = "t2";
        // Activating u2 makes it current and drops u1 to status 0, as the next asserts show.
        reset.activate();

        assertEquals("u2", AccountDao.getCurrent().userid);
        assertEquals(0, AccountDao.getAccountByUserId("u1").status);
        // The header follows the current account, u2 with token t2, not the earlier u1.
        assertEquals("Basic dTI6dDI=", AccountDao.getAuthHeader());

        // Signing in u1 again updates its token on the existing row instead of adding a third
        // account, which is why two accounts are counted below.
        signIn("u1", "t1b", "13800000001");
        assertEquals("t1b", AccountDao.getCurrent().token);
        Account.logoff();
        assertNull(AccountDao.getCurrent());
        assertNull(AccountDao.getAuthHeader());
        // still listed for signing in again, with its login name but no token
        assertEquals(2, AccountDao.getAccounts().size());
        assertEquals("13800000001", AccountDao.getAccountByUserId("u1").accountString);
        assertNull(AccountDao.getAccountByUserId("u1").token);
    }

    @Test
    public void eachAccountSeesItsOwnData() {
        signIn("u1", "t1", "a@b.cn");
        Profile profile = new Profile();
        profile.id = "u1";
        profile.name = "王老师";
        ProfileDao.save(profile);
        School school = new School();
        school.id = "s1";
        school.longtitude = 116.4;
        SchoolDao.insert(school);

        signIn("u2", "t2", "c@d.cn");
        // Under u2, neither the profile nor the school saved under u1 is found.
        assertNull(ProfileDao.getCurrent());
        assertNull(SchoolDao.getIdentityValue(school));

        // Makes u1 current again by hand, without signIn, to show that its data is still there.
        AccountDao.resetAccount();
        Account first = AccountDao.getAccountByUserId("u1");
        first.status = 1;
        AccountDao.updateAccount(first);
        assertEquals("王老师", ProfileDao.getCurrent().getFullName());
        // A delta of 0 requires the stored longitude to come back exactly.
        assertEquals(116.4, ((School) SchoolDao.getIdentityValue(school)).longtitude, 0);
    }
}

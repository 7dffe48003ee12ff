/*
 * Covers signing in with typed credentials and switching through the stored-account list. The
 * first test registers an account and signs out. It then submits an empty name and a wrong
 * password, checking and dismissing each alert, before the right pair opens home and stores a
 * non-empty token. The second test registers two accounts and taps the earlier one in the
 * horizontal list to make it current again.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in by typing (with the screen's alerts) and switching to a stored account. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithBackend {

    private static Activity signInScreen() {
        return Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
    }

    private static void submit(Activity signIn, String name, String password) {
        Driver.type(signIn, R.id.login_name, name);
        Driver.type(signIn, R.id.edit_passwd, password);
        signIn.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void typedNameAndPasswordOpenHomeAfterTheAlertsForEmptyNameAndWrongPassword() throws Exception {
        Driver.register(backend, "13800000011", "secret1");
        // Registering leaves the account signed in; signing out makes the screen perform a real
        // sign-in.
        AccountProtocol.signOut().execute();
        Activity signIn = signInScreen();

        submit(signIn, "", "secret1");
        assertEquals(signIn.getString(R.string.signin_alert_no_email), Driver.alertMessage());
        // Dismissed so the next alertMessage reads the wrong-password alert and not this one.
        Driver.dismissAlert();
        submit(signIn, "13800000011", "wrong12");
        // The failure message is formatted with the name that was typed.
        assertEquals(signIn.getString(R.string.signin_authorization_failed_format, "13800000011"), Driver.alertMessage());
        Driver.dismissAlert();

        submit(signIn, "13800000011", "secret1");
        Intent home = Driver.nextStarted(10);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        assertEquals("13800000011", AccountDao.getCurrent().accountString);
        assertTrue(AccountDao.getCurrent().token.length() > 0);
    }

    @Test
    public void tappingAStoredAccountMakesItCurrent() throws Exception {
        Driver.register(backend, "13800000012", "secret1");
        // The first account's userid is kept here because registering the second account makes
        // that one current.
        String first = AccountDao.getCurrent().userid;
        Driver.register(backend, "13800000013", "secret1");
        AdapterView<?> list = (AdapterView<?>) signInScreen().findViewById(R.id.horizontal_account_list);
        // The list's order is not assumed. Each item is compared by userid, and only the matching
        // position is clicked, with a null view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (first.equals(((Account) list.getAdapter().getItem(i)).userid)) {
                list.performItemClick(null, i, i);
            }
        }
        assertEquals(HomeActivity.class.getName(), Driver.nextStarted(1).getComponent().getClassName());
        assertEquals(first, AccountDao.getCurrent().userid);
    }
}

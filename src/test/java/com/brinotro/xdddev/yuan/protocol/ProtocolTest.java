/*
 * Drives protocols through TaskUtil as the screens do, against the backend from WithBackend. It
 * checks the result codes, the stored account and profile data, and how errors are mapped. run
 * starts a task, waits for its worker thread and confirms that the completion has not run yet. It
 * then idles the main looper so the completion fires there and records its code and exception. The
 * tests cover registration with a verification code, sign-in and its refusal codes, a non-200
 * reply, and interrupting a request that gets no answer.
 */
package com.brinotro.xdddev.yuan.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;


/**
 * The request path every screen uses: protocol -> HttpHelper -> stand-in backend, run by TaskUtil
 * on a worker thread with the result delivered on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest extends WithBackend {

    /** Runs the task as the screens do and returns the completion's code and exception. */
    private static Object[] run(AbstractTask task, long interruptAfterMillis) throws Exception {
        // An array lets the anonymous completion write results out: slot 0 holds the code and slot
        // 1 the exception.
        final Object[] result = new Object[2];
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                // Fails the test if the completion is delivered on any thread other than the main
                // looper's.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                result[0] = code;
                result[1] = e;
            }
        });
        // A negative delay means the request is left to finish without an interrupt.
        if (interruptAfterMillis >= 0) {
            Thread.sleep(interruptAfterMillis);
            thread.interrupt();
        }
        // Waits at most 10 s; the isAlive assert then fails if the worker is still running.
        thread.join(10000);
        assertFalse(thread.isAlive());
        // The completion is posted to the main looper, so it must not have run before that looper
        // is idled below.
        assertEquals(null, result[0]);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static int code(AbstractTask task) throws Exception {
        // Unboxing throws if the completion never ran and left slot 0 null.
        return (Integer) run(task, -1)[0];
    }

    @Test
    public void registerSignInAndWrongPassword() throws Exception {
        String mobile = "13912345678";
        // First asks for a verification code, then registers with the code the backend recorded
        // for this mobile.
        assertEquals(0, code(RegisterKindergartenProtocol.getRegisterSchoolVcode(mobile)));
        assertEquals(0, code(AccountProtocol.getRegisterSchool(mobile, "secret1",
                backend.lastVcode(mobile), "440300", "阳光幼儿园")));
        String userId = backend.userIdOf(mobile);
        assertEquals(userId, AccountDao.getCurrent().userid);
        // Clears the stored accounts so the following sign-in starts with nothing saved.
        AccountDao.clean();

        assertEquals(0, code(AccountProtocol.signIn(mobile, "secret1")));
        assertEquals(userId, AccountDao.getCurrent().userid);
        assertEquals(mobile, AccountDao.getCurrent().accountString);
        assertEquals(userId, ProfileDao.getCurrent().id);
        assertEquals(mobile, ProfileDao.getCurrent().mobile);
        // Sign-in also stores a User row for the signed-in account that carries the same full name
        // as its profile.
        assertEquals(ProfileDao.getCurrent().getFullName(), UserDao.getUserByID(userId).getFullName());

        // the server's 401 codes become 20020-20027
        assertEquals(20024, code(AccountProtocol.signIn(mobile, "wrong")));
        // An unknown mobile number gives 20022.
        assertEquals(20022, code(AccountProtocol.signIn("13900000000", "secret1")));
        // signing in again with the token already stored
        assertEquals(20020, code(AccountProtocol.signIn(mobile, "secret1")));
    }

    @Test
    public void errorsAndCancel() throws Exception {
        // a non-200 {code, msg} reply: the HTTP status as code, the server text for the user
        Object[] r = run(ResetPasswordProtocol.sendResetProtocol("nobody"), -1);
        // The code is the HTTP status itself, 401.
        assertEquals(401, r[0]);
        assertEquals("unauthorized", ((XddException) r[1]).getVellaMessage());

        // interrupting aborts a request the server never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            long start = System.currentTimeMillis();
            // A server socket with a backlog of 1 lets the connection through but never replies,
            // so the request hangs until the interrupt 300 ms later.
            r = run(new SimpleGetProtocol("http://127.0.0.1:" + silent.getLocalPort() + "/"), 300);
            // Finishing well under 5 s shows that the interrupt, not a network timeout, ended the
            // request.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The aborted request is expected to report code 50000 together with a non-null
            // exception.
            assertEquals(50000, r[0]);
            assertNotNull(r[1]);
        }
    }
}

/*
 * Runs class management protocols against the backend from WithBackend, acting as a newly
 * registered school account, and checks the error codes and local state they leave. code turns a
 * protocol's outcome into 0 on success or the XddException's code on refusal, so refusals can be
 * compared directly. The single test builds on itself step by step, so the order of its steps
 * matters. It covers duplicate names, a rename clash, an unknown class and who may receive
 * classes. It then creates a form master, assigns one class and signs in as that form master.
 */
package com.brinotro.xdddev.yuan.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.ui.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The class rules the management screens rest on: duplicates, rights, roles and what is stored. */
@RunWith(RobolectricTestRunner.class)
public class ClassProtocolTest extends WithBackend {

    private static int code(ClassProtocol p) throws Exception {
        try {
            // Only XddException becomes a code; any other exception fails the test.
            p.execute();
            return 0;
        } catch (XddException e) {
            return e.getCode();
        }
    }

    @Test
    public void duplicatesRightsAndRoles() throws Exception {
        // The later protocol calls act as the account registered here.
        Driver.register(backend, "13800000901", "secret1");
        ClassProtocol.getClassCreateProtocol("大一", null).execute();
        ClassProtocol.getClassCreateProtocol("大二", null).execute();
        try {
            ClassProtocol.getClassCreateProtocol("大一", null).execute();
            fail("duplicate created");
        } catch (XddException e) {
            assertEquals(20004, e.getCode());
            // The expected message is 大一班, not the requested 大一, so the refusal carries the
            // existing class's full name rather than echoing the input.
            assertEquals("大一班", e.getMessage());
        }
        ClassEntity one = ClassDao.getSchoolClasses(true).get(0), two = ClassDao.getSchoolClasses(true).get(1);
        // Renaming a class to 大二班, which is already taken, is refused with 400.
        assertEquals(400, code(ClassProtocol.getRenameProtocol(one.id, "大二班")));
        // An unknown class id gives 404 even with an empty manager list.
        assertEquals(404, code(ClassProtocol.setManagerProtocol(Collections.<String>emptyList(), "no-such-class")));

        Profile master = ProfileDao.getCurrent();
        assertTrue(master.isManagingSchool() && !master.isManagingClasses());
        assertTrue(master.isChargeOf(master.getSchool().userId));
        // classes go to teachers and form masters only, and only the school's own
        assertFalse(master.canAssignClassForStaff(master));
        assertFalse(master.canTransferSchool(master));
        // The server refuses the same assignment with 403 that the local canAssignClassForStaff
        // check already rejects.
        assertEquals(403, code(ClassProtocol.AssignClassProtocol(Arrays.asList(one.id), master.id)));
        SchoolProtocol.getCreateStaffProtocol(User.getWhoFormMaster(), "班主任甲").execute();
        UserProtocol.getSchoolStaffProtocol().execute();
        // Index 1 is expected to be the new form master; the next line asserts that it is.
        User formMaster = UserDao.getTeacherInSchool().get(1);
        assertTrue(formMaster.isFormMaster() && master.canAssignClassForStaff(formMaster));
        // A single unknown id fails the whole call with 400, and the valid id alone then succeeds.
        assertEquals(400, code(ClassProtocol.AssignClassProtocol(Arrays.asList(one.id, "no-such-class"), formMaster.id)));
        assertEquals(0, code(ClassProtocol.AssignClassProtocol(Arrays.asList(two.id), formMaster.id)));

        // the form master's own classes: only the one in charge
        AccountProtocol.signIn(formMaster.doudouNo, formMaster.initialPasswd).execute();
        // Fetching after signing in as the form master stores that account's classes, which
        // getMyClasses then reads.
        ClassProtocol.getFetchMyClassProtocol().execute();
        Profile fm = ProfileDao.getCurrent();
        assertTrue(fm.isManagingClasses() && !fm.isManagingSchool() && fm.isChargeOf(two.userId));
        assertEquals(1, ClassDao.getMyClasses(true).size());
        assertEquals(two.id, ClassDao.getMyClasses(true).get(0).id);
    }
}

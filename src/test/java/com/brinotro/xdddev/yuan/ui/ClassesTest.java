package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.ui.activity.AddClassActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassAssignActivity;
import com.brinotro.xdddev.yuan.ui.activity.TeacherActivity;
import com.brinotro.xdddev.yuan.ui.activity.TransferActivity;
import com.brinotro.xdddev.yuan.ui.activity.TransferSchoolActivity;
import com.brinotro.xdddev.yuan.ui.activity.ViewClassActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Classes and the school, managed by the master of a kindergarten registered through the app. */
@RunWith(RobolectricTestRunner.class)
public class ClassesTest extends WithBackend {

    private static long mobile = 13800000800L;

    /** Registers a kindergarten; its master is signed in and the school is stored. */
    static void master() throws Exception {
        Driver.register(backend, String.valueOf(mobile++), "secret1");
        SchoolProtocol.getFetchProtocol().execute();
    }

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("com.brinotro.xdddev.yuan.title", "管理");
    }

    static void waitFinish(Activity a) {
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Driver.idle(100);
        }
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Driver.idle(10);
    }

    static EditText row(Activity a, int i) {
        return (EditText) ((LinearLayout) a.findViewById(R.id.my_li)).getChildAt(i).findViewById(R.id.add_class_edit);
    }

    static String toastAfter(String old) {
        for (int i = 0; i < 100; i++) {
            String t = ShadowToast.getTextOfLatestToast();
            if (t != null && !t.equals(old)) {
                return t;
            }
            Driver.idle(100);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void createTwoClassesThenADuplicate() throws Exception {
        master();
        Activity add = Driver.launch(intent(AddClassActivity.class).putExtra("com.brinotro.xdddev.yuan.Int", 0));
        row(add, 0).setText("大一");
        click(add, R.id.add_footer);
        row(add, 1).setText("大二");
        click(add, R.id.common_title_right_clickable);
        assertEquals("创建成功", toastAfter(null));
        waitFinish(add);
        assertTrue(add.isFinishing());
        ClassProtocol.getFetchClassBySchoolProtocol(AccountDao.getCurrentSchoolId()).execute();
        assertEquals(2, ClassDao.getSchoolClasses(true).size());
        assertEquals("大一班", ClassDao.getSchoolClasses(true).get(0).getUserName());

        // a name the school has already: the server's duplicate message; only that row is kept
        add = Driver.launch(intent(AddClassActivity.class).putExtra("com.brinotro.xdddev.yuan.Int", 0));
        row(add, 0).setText("大一");
        click(add, R.id.add_footer);
        row(add, 1).setText("小一");
        click(add, R.id.common_title_right_clickable);
        assertEquals("班级名称重复：大一班", toastAfter("创建成功"));
        assertEquals(1, ((LinearLayout) add.findViewById(R.id.my_li)).getChildCount());
        assertEquals("大一", row(add, 0).getText().toString());
    }

    static ClassEntity newClass(String name) throws Exception {
        ClassProtocol.getClassCreateProtocol(name, null).execute();
        for (ClassEntity c : ClassDao.getSchoolClasses(true)) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        throw new AssertionError("class not stored: " + name);
    }

    /** A staff member of the current school (who: 1 teacher, 3 form master ...), stored locally. */
    static User newStaff(int who, String name) throws Exception {
        SchoolProtocol.getCreateStaffProtocol(who, name).execute();
        UserProtocol.getSchoolStaffProtocol().execute();
        for (User u : UserDao.getTeacherInSchool()) {
            if (name.equals(u.name)) {
                return u;
            }
        }
        throw new AssertionError("staff not stored: " + name);
    }

    /** A student of the class with its kid and parent users stored; returns the kid. */
    static User newStudent(ClassEntity c, String name) throws Exception {
        StudentProtocol.getCreateProtocol(name, "", c.id).execute();
        StudentProtocol.getFetchAllProtocol(c.id).execute();
        for (com.brinotro.xdddev.yuan.entity.Student s : StudentDao.getStudentsByClassId(c.id)) {
            if (name.equals(s.name)) {
                return UserDao.getUserByID(s.userId);
            }
        }
        throw new AssertionError("student not stored: " + name);
    }

    /** Taps the row of the list that shows the text. */
    static void tapRow(ListView list, String text) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                Driver.idle(10);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void setClassManagersAndAssignClassesToAStaffMember() throws Exception {
        master();
        ClassEntity a = newClass("中一");
        ClassEntity b = newClass("中二");
        User wang = newStaff(1, "王老师");
        User li = newStaff(1, "李老师");

        // managers of 中一 (the master is not listed)
        Activity teachers = Driver.launch(intent(TeacherActivity.class).putExtra("com.brinotro.xdddev.yuan.String", a.userId));
        for (int i = 0; i < 50 && ((LinearLayout) teachers.findViewById(R.id.teacher_list)).getChildCount() < 2; i++) {
            Driver.idle(100);
        }
        LinearLayout rows = (LinearLayout) teachers.findViewById(R.id.teacher_list);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (wang.id.equals(rows.getChildAt(i).getTag())) {
                rows.getChildAt(i).performClick();
            }
        }
        click(teachers, R.id.common_title_right_clickable);
        waitFinish(teachers);
        UserProtocol.getSchoolStaffProtocol().execute();
        assertEquals(Collections.singletonList(wang.id), ids(UserDao.getUserInCharge(a.userId)));

        // 李老师 gets 中一 and 中二
        Activity assign = Driver.launch(intent(ClassAssignActivity.class)
                .putExtra("com.brinotro.xdd.medal_grid.student_id", li.id).putExtra("com.brinotro.xdddev.yuan.Type", 1));
        ListView list = (ListView) assign.findViewById(R.id.survey_choose_class_list);
        tapRow(list, "中一");
        tapRow(list, "中二");
        click(assign, R.id.common_title_right_clickable);
        waitFinish(assign);
        assertEquals(java.util.Arrays.asList(a.userId, b.userId), UserDao.getUserByID(li.id).chargeOf);
        UserProtocol.getSchoolStaffProtocol().execute();
        assertEquals(java.util.Arrays.asList(a.userId, b.userId), UserDao.getUserByID(li.id).chargeOf);
    }

    static java.util.List<String> ids(java.util.List<User> users) {
        java.util.List<String> ids = new java.util.ArrayList<String>();
        for (User u : users) {
            ids.add(u.id);
        }
        return ids;
    }

    @Test
    public void moveAStudentToAnotherClassAndToAnotherSchool() throws Exception {
        master();
        ClassEntity a = newClass("小一");
        ClassEntity b = newClass("小二");
        User kid = newStudent(a, "张三");

        Activity transfer = Driver.launch(intent(TransferActivity.class)
                .putExtra("com.brinotro.xdd.medal_grid.student_id", kid.id).putExtra("com.brinotro.xdddev.yuan.String", a.id));
        tapRow((ListView) transfer.findViewById(R.id.transfer_lv), "小二班");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFinish(transfer);
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
        assertEquals(b.id, shadowOf(transfer).getResultIntent().getStringExtra("com.brinotro.xdd.class_id"));
        assertTrue(StudentDao.getStudentsByClassId(a.id).isEmpty());

        // to a branch school of the kindergarten, into its class 小三
        String branch = xddstub.ClassesApi.addBranchSchool(backend, AccountDao.getCurrentSchoolId(), "阳光幼儿园分园");
        SchoolProtocol.listSchools().execute();
        ClassProtocol.getClassCreateProtocol("小三", branch).execute();
        Activity school = Driver.launch(intent(TransferSchoolActivity.class)
                .putExtra("com.brinotro.xdd.medal_grid.student_id", kid.id).putExtra("com.brinotro.xdd.class_id", b.id)
                .putExtra("com.brinotro.xdd.school_id", AccountDao.getCurrentSchoolId()));
        click(school, R.id.item_select_school);
        Activity picker = Driver.follow();
        tapRow((ListView) picker.findViewById(R.id.survey_choose_class_list), "阳光幼儿园分园");
        click(picker, R.id.common_title_right_clickable);
        shadowOf(school).receiveResult(shadowOf(school).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        click(school, R.id.item_select_org);
        picker = Driver.follow();
        ListView classes = (ListView) picker.findViewById(R.id.survey_choose_class_list);
        for (int i = 0; i < 50 && classes.getAdapter().getCount() == 0; i++) {
            Driver.idle(100);
        }
        tapRow(classes, "小三");
        click(picker, R.id.common_title_right_clickable);
        shadowOf(school).receiveResult(shadowOf(school).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        click(school, R.id.common_title_right_clickable);
        waitFinish(school);
        assertEquals(Activity.RESULT_OK, shadowOf(school).getResultCode());
        assertEquals(branch, shadowOf(school).getResultIntent().getStringExtra("com.brinotro.xdd.school_id"));
        UserProtocol.fetchUsers(Collections.singleton(kid.id), true);
        assertEquals(branch, UserDao.getUserByID(kid.id).schoolId);
    }

    @Test
    public void parentsActivityOfAClass() throws Exception {
        master();
        ClassEntity a = newClass("大三");
        User kid = newStudent(a, "李四");
        newStudent(a, "王五");
        backend.addNote(kid.dadUserId, "今天天气很好");

        Activity view = Driver.launch(intent(ViewClassActivity.class).putExtra("com.brinotro.xdddev.yuan.String", a.userId));
        TextView total = (TextView) view.findViewById(R.id.total_student);
        for (int i = 0; i < 100 && !"(2)".equals(total.getText().toString()); i++) {
            Driver.idle(100);
        }
        assertEquals("(2)", total.getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.total_message)).getText().toString());
        assertEquals("1(50.00%)", ((TextView) view.findViewById(R.id.daily_rate)).getText().toString());
        LinearLayout offline = (LinearLayout) view.findViewById(R.id.offline_student);
        for (int i = 0; i < 50 && offline.getChildCount() < 2; i++) {
            Driver.idle(100);
        }
        assertEquals(2, offline.getChildCount());
    }
}

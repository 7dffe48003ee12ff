/*
 * Robolectric tests that drive the kindergarten management screens against a backend. Each test
 * registers a fresh master through master() and seeds classes, staff and students by executing
 * protocol calls directly. It then launches activities, taps their views and checks toasts,
 * results and DAO contents. The helpers newClass, newStaff and newStudent each run a create call,
 * then a fetch call, then look the new entity up by name in the local DAO, so the fetch must come
 * after the create. The view helpers (shows, rowOf, recycler) walk view trees, and until polls,
 * because answers from the backend arrive asynchronously.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.activity.ApplayClassManageActivity;
import com.brinotro.xdddev.yuan.newadd.activity.ManageActivity;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.ui.activity.AddClassActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassAssignActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassListActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassViewShareActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassificationActivity;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.MasterClassManageActivity;
import com.brinotro.xdddev.yuan.ui.activity.OrgMemberActivity;
import com.brinotro.xdddev.yuan.ui.activity.SchoolProfileEditActivity;
import com.brinotro.xdddev.yuan.ui.activity.TeacherActivity;
import com.brinotro.xdddev.yuan.ui.activity.TeacherClassManageActivity;
import com.brinotro.xdddev.yuan.ui.activity.TransferActivity;
import com.brinotro.xdddev.yuan.ui.activity.TransferSchoolActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.yuan.ui.activity.ViewClassActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Classes and the school, managed by the master of a kindergarten registered through the app. */
@RunWith(RobolectricTestRunner.class)
public class ClassesTest extends WithBackend {

    /**
     * Extra keys for passing arguments to the screens; each must match the key the screen reads,
     * or the screen sees its default value.
     */
    static final String INT = "com.brinotro.xdddev.yuan.Int", STRING = "com.brinotro.xdddev.yuan.String",
            TYPE = "com.brinotro.xdddev.yuan.Type", USER_ID = "com.brinotro.xdd.medal_grid.student_id",
            CLASS_ID = "com.brinotro.xdd.class_id", SCHOOL_ID = "com.brinotro.xdd.school_id";
    /**
     * The title bar's right-hand clickable view, which the tests tap as the confirm button on
     * every screen.
     */
    static final int OK = R.id.common_title_right_clickable;
    /**
     * Static, so it is shared by all tests in this class; each registration takes the next number.
     */
    private static long mobile = 13800000800L;

    /** Registers a kindergarten; its master is signed in. */
    static void master() throws Exception {
        // Post-increment: the first call registers 13800000800 and the next 13800000801, so no two
        // registrations reuse a number.
        Driver.register(backend, String.valueOf(mobile++), "secret1");
    }

    static Intent intent(Class<?> cls) {
        // An explicit intent for cls in the application context, carrying the title extra "管理";
        // callers chain further extras before launching.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("com.brinotro.xdddev.yuan.title", "管理");
    }

    static Activity open(Class<?> cls, String key, Object value) {
        Intent i = intent(cls);
        // Integer values go through the int overload and anything else is cast to String, so
        // another type throws ClassCastException, while null puts a null string extra.
        return Driver.launch(value instanceof Integer ? i.putExtra(key, (Integer) value) : i.putExtra(key, (String) value));
    }

    static void until(BooleanSupplier done) {
        // The condition is checked before each idle, so one that is already true returns at once;
        // after 200 rounds the loop gives up silently, and callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Driver.idle(100);
        }
    }

    static void waitFinish(final Activity a) {
        // Returns once the activity is finishing or the polling limit is reached; it asserts
        // nothing itself.
        until(a::isFinishing);
    }

    static void click(Activity a, int id) {
        // The id must exist in the activity's layout, since findViewById yields null otherwise and
        // performClick then throws.
        a.findViewById(id).performClick();
        Driver.idle(10);
    }

    static String toastAfter(final String old) {
        // Passing null accepts any toast, and passing the previous text waits for the next message
        // even though the shadow keeps reporting the last one; a new toast with the same text as
        // old is not seen, and the old text comes back after the timeout.
        until(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(old));
        return ShadowToast.getTextOfLatestToast();
    }

    static ClassEntity newClass(String name) throws Exception {
        // The create call is not checked for failure here; the lookup below is what fails if no
        // class was made.
        ClassProtocol.getClassCreateProtocol(name, null).execute();
        for (ClassEntity c : ClassDao.getSchoolClasses(true)) {
            // The lookup expects the stored name to be the given name with "班" appended, so "向日葵"
            // is found as "向日葵班".
            if (c.name.equals(name + "班")) {
                return c;
            }
        }
        // An AssertionError makes a failed setup fail the calling test.
        throw new AssertionError(name);
    }

    /** A staff member of the current school (who: 1 teacher ...), stored locally. */
    static User newStaff(int who, String name) throws Exception {
        SchoolProtocol.getCreateStaffProtocol(who, name).execute();
        // The staff list is refetched so the new member is in the local DAO before the search.
        UserProtocol.getSchoolStaffProtocol().execute();
        // The first user with an equal name wins, so duplicate names return whichever the DAO
        // lists first.
        for (User u : UserDao.getTeacherInSchool()) {
            if (name.equals(u.name)) {
                return u;
            }
        }
        throw new AssertionError(name);
    }

    /** A student of the class, stored with its kid and parents; returns the kid. */
    static User newStudent(ClassEntity c, String name) throws Exception {
        StudentProtocol.getCreateProtocol(name, "", c.id).execute();
        // The class's students are refetched so StudentDao holds the new row and its userId.
        StudentProtocol.getFetchAllProtocol(c.id).execute();
        for (Student s : StudentDao.getStudentsByClassId(c.id)) {
            if (name.equals(s.name)) {
                // Returns the kid's User rather than the Student row; tests read dadUserId,
                // momUserId and id from it.
                return UserDao.getUserByID(s.userId);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Depth-first search that is true if v or any descendant is a TextView with exactly this text;
     * buttons and edit fields are TextView subclasses, so they match too.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The child of the group that shows the text. */
    static View rowOf(ViewGroup rows, String text) {
        // Only direct children are candidates, though each is matched by searching its whole
        // subtree; the first match in child order is returned.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (shows(rows.getChildAt(i), text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void tapRow(final ListView list, String text) {
        // Waits for adapter data, then populateItems makes the ListView create its child views so
        // that rowOf can find them.
        until(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        View row = rowOf(list, text);
        // The child index serves as the adapter position, which holds while the list shows its
        // first item at the top.
        int i = list.indexOfChild(row);
        list.performItemClick(row, i, list.getItemIdAtPosition(i));
        Driver.idle(10);
    }

    static boolean visible(Activity a, int id) {
        // Walks from the view up through its parents and fails on the first one that is not
        // VISIBLE; an id that is not found skips the loop and yields true.
        for (View v = a.findViewById(id); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** Hands the picker's result back to the screen that started it. */
    static void returnResult(Activity from, Activity picker) {
        // Feeds the intent that from started for a result, with the picker's code and data, back
        // into from; call it once per picker, after the picker has set its result.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static EditText field(Activity a, int row) {
        // Settings rows share the child id setting_edit_value, so the row id scopes the search to
        // one field.
        return (EditText) a.findViewById(row).findViewById(R.id.setting_edit_value);
    }

    @Test
    public void manageRowsByRole() throws Exception {
        master();
        ClassEntity a = newClass("向日葵");
        User wang = newStaff(1, "王老师");
        // The class is assigned before the teacher signs in, so his session starts with a class in
        // charge.
        ClassProtocol.AssignClassProtocol(Collections.singletonList(a.id), wang.id).execute();
        Activity home = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Rows only the master should see; the same ids are checked as hidden for the teacher
        // below.
        int[] masterRows = {R.id.school_manage_setting_school_item, R.id.create_class_item, R.id.staff_manage_item,
                R.id.teacher_credits, R.id.daily_check_item};
        for (int id : masterRows) {
            assertTrue(visible(home, id));
        }
        click(home, R.id.promote_class_item);
        Intent promote = Driver.nextStarted(5);
        assertEquals(MasterClassManageActivity.class.getName(), promote.getComponent().getClassName());
        // The promote row passes INT 3, the mode promoteAndRenameClasses opens for promotion; 5
        // opens renaming.
        assertEquals(3, promote.getIntExtra(INT, -1));

        // Signing in as the teacher changes the current account for every later screen and DAO
        // read.
        AccountProtocol.signIn(wang.doudouNo, wang.initialPasswd).execute();
        Activity manage = Driver.launch(intent(ManageActivity.class));
        for (int id : masterRows) {
            assertTrue(!visible(manage, id));
        }
        assertTrue(visible(manage, R.id.check_in_daily));
        click(manage, R.id.item_class_manager);
        // For a teacher the class manager entry opens TeacherClassManageActivity instead of the
        // master's screen.
        assertEquals(TeacherClassManageActivity.class.getName(), Driver.nextStarted(5).getComponent().getClassName());
    }

    @Test
    public void createTwoClassesThenADuplicate() throws Exception {
        master();
        Activity add = open(AddClassActivity.class, INT, 0);
        // my_li holds one row per class name; add_footer appends a row, so child 1 exists only
        // after that click.
        LinearLayout rows = (LinearLayout) add.findViewById(R.id.my_li);
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_class_edit)).setText("大一");
        click(add, R.id.add_footer);
        ((EditText) rows.getChildAt(1).findViewById(R.id.add_class_edit)).setText("大二");
        click(add, OK);
        // No earlier toast exists in this test, so null accepts the first one.
        assertEquals("创建成功", toastAfter(null));
        assertTrue(add.isFinishing());
        // The classes are refetched so the DAO holds both before counting.
        ClassProtocol.getFetchClassBySchoolProtocol(AccountDao.getCurrentSchoolId()).execute();
        assertEquals(2, ClassDao.getSchoolClasses(true).size());

        // a name the school has: the server's duplicate names; that row and the unsent 小一 are kept
        add = open(AddClassActivity.class, INT, 0);
        rows = (LinearLayout) add.findViewById(R.id.my_li);
        ((EditText) rows.getChildAt(0).findViewById(R.id.add_class_edit)).setText("大一");
        click(add, R.id.add_footer);
        ((EditText) rows.getChildAt(1).findViewById(R.id.add_class_edit)).setText("小一");
        click(add, OK);
        assertEquals("班级名称重复：大一班", toastAfter("创建成功"));
        // Neither row is removed on failure, and the count stays at two.
        assertEquals(2, rows.getChildCount());
        assertTrue(shows(rows, "大一"));
        assertTrue(shows(rows, "小一"));
    }

    @Test
    public void promoteAndRenameClasses() throws Exception {
        master();
        // Stored as "小班" and "中班" by newClass's naming.
        ClassEntity small = newClass("小");
        ClassEntity middle = newClass("中");
        // promote 小班 to 中班 and 中班 to 大班: 中班 is freed first
        Activity promote = open(MasterClassManageActivity.class, INT, 3);
        // Tapping a row ticks it; OK then shows a class_promote_edit in each ticked row for the
        // new name.
        LinearLayout rows = (LinearLayout) promote.findViewById(R.id.classes_view);
        rowOf(rows, "小班").performClick();
        rowOf(rows, "中班").performClick();
        click(promote, OK);
        // The rows still show their old names after OK, so rowOf finds them by the old names.
        EditText smallTo = (EditText) rowOf(rows, "小班").findViewById(R.id.class_promote_edit);
        EditText middleTo = (EditText) rowOf(rows, "中班").findViewById(R.id.class_promote_edit);
        smallTo.setText("中班");
        middleTo.setText("大班");
        click(promote, R.id.promote_confirm_button);
        assertEquals("升班成功", toastAfter(null));
        // the screen's own fetch, answered before the renames, may have been stored after them
        ClassProtocol.getFetchClassBySchoolProtocol(AccountDao.getCurrentSchoolId()).execute();
        assertEquals("中班", ClassDao.getClassById(small.id).name);
        assertEquals("大班", ClassDao.getClassById(middle.id).name);

        // rename 大班: first to a name another class has, then to a free one
        Activity rename = open(MasterClassManageActivity.class, INT, 5);
        rows = (LinearLayout) rename.findViewById(R.id.classes_view);
        rowOf(rows, "大班").performClick();
        click(rename, OK);
        EditText name = (EditText) rowOf(rows, "大班").findViewById(R.id.class_promote_edit);
        name.setText("中班");
        // Only setText ran before this toast, so the duplicate check fires while typing, before
        // any confirm.
        assertEquals("班级名称重复", toastAfter("升班成功"));
        name.setText("大大班");
        click(rename, R.id.promote_confirm_button);
        assertEquals("修改班级名称成功", toastAfter("班级名称重复"));
        ClassProtocol.getFetchClassBySchoolProtocol(AccountDao.getCurrentSchoolId()).execute();
        assertEquals("大大班", ClassDao.getClassById(middle.id).name);

        // swapping two names, ticked against the list's order, is a clash
        rename = open(MasterClassManageActivity.class, INT, 5);
        rows = (LinearLayout) rename.findViewById(R.id.classes_view);
        // Ticks the second row before the first, against the list order.
        rows.getChildAt(1).performClick();
        rows.getChildAt(0).performClick();
        click(rename, OK);
        ((EditText) rowOf(rows, "大大班").findViewById(R.id.class_promote_edit)).setText("中班");
        ((EditText) rowOf(rows, "中班").findViewById(R.id.class_promote_edit)).setText("大大班");
        click(rename, R.id.promote_confirm_button);
        assertEquals("班级名称重复", toastAfter("修改班级名称成功"));
        // 小班's class still carries its name from the promotion, so nothing from the clash was
        // saved.
        assertEquals("中班", ClassDao.getClassById(small.id).name);
    }

    @Test
    public void setClassManagersAndAssignClassesToAStaffMember() throws Exception {
        master();
        ClassEntity a = newClass("中一");
        ClassEntity b = newClass("中二");
        final User wang = newStaff(1, "王老师");
        User li = newStaff(1, "李老师");
        // the master is not listed among the teachers
        final Activity teachers = open(TeacherActivity.class, STRING, a.userId);
        final LinearLayout rows = (LinearLayout) teachers.findViewById(R.id.teacher_list);
        until(() -> rows.getChildCount() == 2);
        // Rows are tagged with the staff member's user id, so findViewWithTag selects 王老师.
        rows.findViewWithTag(wang.id).performClick();
        click(teachers, OK);
        waitFinish(teachers);
        // The staff list is refetched so the in-charge data reflects what the screen saved.
        UserProtocol.getSchoolStaffProtocol().execute();
        assertEquals(wang.id, UserDao.getUserInCharge(a.userId).get(0).id);
        assertEquals(1, UserDao.getUserInCharge(a.userId).size());

        // USER_ID names the staff member whose classes are picked, and TYPE 1 sets the screen's
        // mode.
        Activity assign = Driver.launch(intent(ClassAssignActivity.class).putExtra(USER_ID, li.id).putExtra(TYPE, 1));
        ListView list = (ListView) assign.findViewById(R.id.survey_choose_class_list);
        tapRow(list, "中一班");
        tapRow(list, "中二班");
        click(assign, OK);
        waitFinish(assign);
        UserProtocol.getSchoolStaffProtocol().execute();
        // chargeOf holds class user ids in the order a then b, and list equality depends on that
        // order.
        assertEquals(Arrays.asList(a.userId, b.userId), UserDao.getUserByID(li.id).chargeOf);
    }

    @Test
    public void moveAStudentToAnotherClassAndToAnotherSchool() throws Exception {
        master();
        ClassEntity a = newClass("小一");
        ClassEntity b = newClass("小二");
        User kid = newStudent(a, "张三");
        // STRING carries the kid's current class id, so that class is the source of the move.
        Activity transfer = Driver.launch(intent(TransferActivity.class).putExtra(USER_ID, kid.id).putExtra(STRING, a.id));
        tapRow((ListView) transfer.findViewById(R.id.transfer_lv), "小二班");
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFinish(transfer);
        assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
        // The screen finishes with RESULT_OK and the target class id under CLASS_ID.
        assertEquals(b.id, shadowOf(transfer).getResultIntent().getStringExtra(CLASS_ID));
        // The local DAO is updated without a refetch, so class a is already empty.
        assertTrue(StudentDao.getStudentsByClassId(a.id).isEmpty());

        // to the class 小三班 of a branch the kindergarten has since: the master signs in again,
        // 学生管理 → 小二班 → 张三 → 转园
        String branch = xddstub.ClassesApi.addBranchSchool(backend, AccountDao.getCurrentSchoolId(), "阳光幼儿园分园");
        // The second argument names the school, here the branch, so 小三班 belongs to the branch.
        ClassProtocol.getClassCreateProtocol("小三", branch).execute();
        Activity home = Driver.signInAgain(ProfileDao.getCurrent().mobile, "secret1");
        // The path from home goes through the class list, the student list and the kid's profile
        // to the transfer screen, each reached by following the screen the previous tap started.
        click(home, R.id.manage_student_item);
        Activity classes = Driver.follow();
        rowOf((LinearLayout) classes.findViewById(R.id.classes_view), "小二班").performClick();
        Activity students = Driver.follow();
        // The student list loads asynchronously, so the test waits for its count line before
        // tapping.
        until(() -> shows(students.findViewById(R.id.stu_list_student_count), "共1名学生"));
        tapRow((ListView) students.findViewById(R.id.students_list), "张三");
        Activity profile = Driver.follow();
        click(profile, R.id.kid_transfer_school);
        Activity school = Driver.follow();
        click(school, R.id.item_select_school);
        Activity picker = Driver.follow();
        tapRow((ListView) picker.findViewById(R.id.survey_choose_class_list), "阳光幼儿园分园");
        click(picker, OK);
        // Robolectric does not deliver activity results by itself, so each picker's result is
        // handed back by hand.
        returnResult(school, picker);
        click(school, R.id.item_select_org);
        picker = Driver.follow();
        tapRow((ListView) picker.findViewById(R.id.survey_choose_class_list), "小三班");
        click(picker, OK);
        returnResult(school, picker);
        click(school, OK);
        waitFinish(school);
        assertEquals(branch, shadowOf(school).getResultIntent().getStringExtra(SCHOOL_ID));
        // The kid is refetched from the server so that schoolId shows the saved transfer.
        UserProtocol.fetchUsers(Collections.singleton(kid.id), true);
        assertEquals(branch, UserDao.getUserByID(kid.id).schoolId);
    }

    @Test
    public void editTheSchoolProfile() throws Exception {
        master();
        Activity home = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        click(home, R.id.school_manage_setting_school_item);
        Activity edit = ChatTest.next();
        // The name field is preloaded with the registered school's name.
        assertEquals("阳光幼儿园", field(edit, R.id.setting_profile_edit_user_name).getText().toString());
        // a description alone is saved: the new school has no website
        click(edit, R.id.setting_profile_edit_desc);
        Activity editor = ChatTest.next();
        // The description editor is started with a 200-character limit.
        assertEquals(200, editor.getIntent().getIntExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", 0));
        Driver.type(editor, R.id.multiline_editor_text, "快乐成长的地方");
        click(editor, OK);
        // The editor's text goes back to the profile screen before OK saves it, and the reopened
        // screen below shows it.
        ChatTest.deliver(edit, editor);
        click(edit, OK);
        assertEquals("修改成功", toastAfter(null));

        // an invalid website is refused, a valid one saved
        click(home, R.id.school_manage_setting_school_item);
        edit = ChatTest.next();
        assertTrue(shows(edit.findViewById(R.id.setting_profile_edit_desc), "快乐成长的地方"));
        field(edit, R.id.setting_profile_school_website).setText("不是网址");
        click(edit, OK);
        // An invalid website gives an alert rather than a toast, and the alert must be dismissed
        // before retrying.
        assertEquals("网址格式不正确", Driver.alertMessage());
        Driver.dismissAlert();
        field(edit, R.id.setting_profile_school_website).setText("http://yangguang.example.cn");
        click(edit, OK);
        waitFinish(edit);
        // Reopening by the school's user id reads the saved website back.
        edit = open(SchoolProfileEditActivity.class, STRING, ProfileDao.getCurrent().getSchool().userId);
        assertEquals("http://yangguang.example.cn", field(edit, R.id.setting_profile_school_website).getText().toString());
    }

    @Test
    public void parentsActivityOfAClass() throws Exception {
        master();
        ClassEntity a = newClass("大三");
        User kid = newStudent(a, "李四");
        newStudent(a, "王五");
        // One note from the first kid's father, so one of the class's two families is active.
        backend.addNote(kid.dadUserId, "今天天气很好");
        Activity view = open(ViewClassActivity.class, STRING, a.userId);
        final TextView total = (TextView) view.findViewById(R.id.total_student);
        final LinearLayout offline = (LinearLayout) view.findViewById(R.id.offline_student);
        // Both the count and the offline rows load asynchronously, so the wait covers both.
        until(() -> "(2)".equals(total.getText().toString()) && offline.getChildCount() == 2);
        assertEquals("(2)", total.getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.total_message)).getText().toString());
        // One active family out of two students gives 1/2, shown as "1(50.00%)".
        assertEquals("1(50.00%)", ((TextView) view.findViewById(R.id.daily_rate)).getText().toString());
        assertEquals(2, offline.getChildCount());
    }

    @Test
    public void classMembersCategoriesParentSharesAndClassList() throws Exception {
        master();
        ClassEntity a = newClass("大四");
        newStudent(a, "赵六");
        newStudent(a, "钱七");
        User wang = newStaff(1, "王老师");
        // Sets 王老师 as manager of the class, keyed by the class's user id.
        ClassProtocol.setManagerProtocol(Collections.singletonList(wang.id), a.userId).execute();

        Activity members = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), OrgMemberActivity.class)
                .putExtra(OrgMemberActivity.EXTRA_USER_ID, a.userId));
        final TextView admin = (TextView) members.findViewById(R.id.member_list_admin_btn_1);
        // The manager's name is shown in the admin slot once loading ends.
        until(() -> "王老师".equals(admin.getText().toString()));
        assertEquals("2位成员", ((TextView) members.findViewById(R.id.member_list_header_text)).getText().toString());
        // The member list holds the two students added above.
        assertEquals(2, ((ListView) members.findViewById(R.id.member_list)).getAdapter().getCount());

        Activity kinds = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), ClassificationActivity.class));
        ListView list = (ListView) kinds.findViewById(R.id.classes_list_listView);
        // An item click on the class row opens the class timeline with the class's user id.
        tapRow(list, "大四班");
        Intent timeline = Driver.nextStarted(5);
        assertEquals(UserTimelineActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(a.userId, timeline.getStringExtra(STRING));
        // A click on the row view itself, rather than an item click, opens ClassViewShareActivity
        // instead.
        list.getChildAt(0).performClick();
        Activity shares = Driver.follow();
        assertEquals(ClassViewShareActivity.class, shares.getClass());
        final ExpandableListView groups = (ExpandableListView) shares.findViewById(R.id.class_contacts);
        // One contact group whose two children match the two students.
        until(() -> groups.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));

        Activity classes = Driver.launch(intent(ClassListActivity.class));
        assertTrue(visible(classes, R.id.archived_class));
        // Tapping the class in ClassListActivity starts a screen with the class's user id under
        // STRING.
        tapRow((ListView) classes.findViewById(R.id.classes_list), "大四班");
        assertEquals(a.userId, Driver.nextStarted(5).getStringExtra(STRING));
    }

    @Test
    public void teacherSeesTheClassesInCharge() throws Exception {
        master();
        ClassEntity a = newClass("苗一");
        newClass("苗二");
        User wang = newStaff(1, "王老师");
        // Only 苗一 is assigned, so the teacher's list must leave out 苗二.
        ClassProtocol.AssignClassProtocol(Collections.singletonList(a.id), wang.id).execute();
        AccountProtocol.signIn(wang.doudouNo, wang.initialPasswd).execute();
        ClassProtocol.getFetchMyClassProtocol().execute(); // as the manage tab does
        Activity mine = Driver.launch(intent(TeacherClassManageActivity.class));
        ListView list = (ListView) mine.findViewById(R.id.class_list);
        until(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertTrue(shows(list.getChildAt(0), "苗一班"));
        // The rl_view_active view inside the row opens the class, passing its user id.
        list.getChildAt(0).findViewById(R.id.rl_view_active).performClick();
        assertEquals(a.userId, Driver.nextStarted(5).getStringExtra(STRING));
    }

    @Test
    public void acceptOneJoinRequestAndRejectAnother() throws Exception {
        master();
        ClassEntity a = newClass("大五");
        ClassEntity b = newClass("大六");
        User kid1 = newStudent(a, "孙八");
        User kid2 = newStudent(a, "周九");
        // Two requests to join class b: kid1's through the father, kid2's through the mother.
        xddstub.ClassesApi.addJoinRequest(backend, kid1.id, kid1.dadUserId, b.id);
        xddstub.ClassesApi.addJoinRequest(backend, kid2.id, kid2.momUserId, b.id);
        // NewsUrl joins its paths to the host once, when it loads; this class's backend has its own host
        NewsUrl.NEW_GET_CLASS_REQUEST = XddApp.SYSTEM_HOST + "s/y/joinrequests";

        Activity requests = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), ApplayClassManageActivity.class));
        // The search finds the first RecyclerView inside the view with that id, or the view
        // itself.
        final RecyclerView rv = recycler(requests.findViewById(R.id.recycler_view));
        until(() -> {
            // RecyclerView creates item views only during layout, so each poll measures and lays
            // it out at 480 by 2000 before counting children.
            rv.measure(0, 0);
            rv.layout(0, 0, 480, 2000);
            return rv.getChildCount() == 2;
        });
        View first = rv.getChildAt(0), second = rv.getChildAt(1);
        // The first row is 孙八's request, so accept goes to kid1 and reject to kid2.
        assertTrue(shows(first, "孙八的家长") && shows(first, "申请加入大六班"));
        first.findViewById(R.id.btn_accept).performClick();
        second.findViewById(R.id.btn_reject).performClick();
        final TextView r1 = (TextView) first.findViewById(R.id.tv_show_result), r2 = (TextView) second.findViewById(R.id.tv_show_result);
        until(() -> "已同意".equals(r1.getText().toString()) && "已拒绝".equals(r2.getText().toString()));
        assertEquals("已同意", r1.getText().toString());
        assertEquals("已拒绝", r2.getText().toString());
        // Class b's students are refetched so the DAO shows the server's result: only the accepted
        // kid.
        StudentProtocol.getFetchAllProtocol(b.id).execute();
        assertEquals(kid1.id, StudentDao.getStudentsByClassId(b.id).get(0).userId);
        assertEquals(1, StudentDao.getStudentsByClassId(b.id).size());
    }

    static RecyclerView recycler(View v) {
        // Depth-first search that returns the first RecyclerView found, or null if the subtree has
        // none.
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = recycler(((ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}

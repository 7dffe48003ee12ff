/*
 * Exercises a class's screens against the backend: check-in and check-out, the health check,
 * history, medals and the QR import scan. It also covers the student and staff lists, student and
 * staff profiles, and one server-side refusal. Most tests start from classWith, which registers a
 * master, creates class 大一 and its students through protocols, then fetches them so StudentDao
 * holds them. Screens are launched with Driver, or built with Robolectric controllers where a test
 * needs pause, resume, recreate or results. Started intents are read back with Driver.nextStarted,
 * and results are handed over by hand with receiveResult. Helpers poll with Driver.idle, lay out
 * lists so rows exist to click, and press the latest AlertDialog's buttons.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.HealthCheck;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.DailyCheckProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.ui.activity.CameraActivity;
import com.brinotro.xdddev.yuan.ui.activity.CheckInOutActivity;
import com.brinotro.xdddev.yuan.ui.activity.DailyCheckHistoryActivity;
import com.brinotro.xdddev.yuan.ui.activity.EditStudentProfileActivity;
import com.brinotro.xdddev.yuan.ui.activity.HealthCheckActivity;
import com.brinotro.xdddev.yuan.ui.activity.ScanCodeCaptureActivity;
import com.brinotro.xdddev.yuan.ui.activity.ScanFinishConfirmActivity;
import com.brinotro.xdddev.yuan.ui.activity.StudentListActivity;
import com.brinotro.xdddev.yuan.ui.activity.StudentSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** Students, staff and the daily checks of a class, from the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class StudentsTest extends WithBackend {

    /** A registered master with a class "大一" holding these students (stored locally too). */
    private static ClassEntity classWith(String mobile, String... kids) throws Exception {
        Driver.register(backend, mobile, "secret1");
        // The profile is fetched first, since the school id used on the next lines is read from
        // AccountDao.
        ProfileProtocol.getFetchProtocol().execute();
        ClassProtocol.getClassCreateProtocol("大一", AccountDao.getCurrentSchoolId()).execute();
        // get(0) takes the first class the DAO lists for the school, which is the one just created
        // for this fresh account.
        ClassEntity c = ClassDao.getSchoolClasses(AccountDao.getCurrentSchoolId(), false).get(0);
        for (String kid : kids) {
            StudentProtocol.getCreateProtocol(kid, null, c.id).execute();
        }
        // Fetching after creation stores the students locally; tests read their ids from
        // StudentDao.
        StudentProtocol.getFetchAllProtocol(c.id).execute();
        return c;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        Driver.until(10, condition);
    }

    private static void waitText(final Activity a, final int id, String expected) throws Exception {
        // Polls at most 100 × 100 ms; the assert after it reports the expected and the actual text
        // if they never matched.
        for (int i = 0; i < 100 && !text(a, id).equals(expected); i++) {
            Driver.idle(100);
        }
        assertEquals(expected, text(a, id));
    }

    private static String text(Activity a, int id) {
        // Searches from the decor view, so any view in the activity's window can be found.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void pressAlert(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        Driver.idle(10);
    }

    private static Intent checkIntent(int type, String classId) {
        return new Intent(RuntimeEnvironment.getApplication(), CheckInOutActivity.class)
                .putExtra("com.brinotro.xdddev.yuan.Type", type).putExtra("com.brinotro.xdddev.yuan.String", classId);
    }

    private static Activity checkScreen(int type, String classId) {
        return Driver.launch(checkIntent(type, classId));
    }

    /** The row view at the position, after laying the list out. */
    private static View row(Activity screen, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
        // The list is measured at exactly 1000 × 2000 and laid out, so the adapter's rows exist as
        // child views before getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        // Child indexes count from the first visible position, so the adapter position is offset
        // by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tapKid(Activity screen, int position) {
        GridView grid = (GridView) screen.findViewById(R.id.check_in_out_grid_view);
        // The laid-out row is passed as the clicked view, so the item-click handler receives a
        // real row.
        grid.performItemClick(row(screen, R.id.check_in_out_grid_view, position), position, position);
    }

    @Test
    public void checkInThenCheckOutTheCheckedInAndNobodySelectedIsRefused() throws Exception {
        final ClassEntity c = classWith("13800000901", "安安", "贝贝");
        final Activity in = checkScreen(CheckInOutActivity.TYPE_CHECK_IN, c.id);
        // Waiting for this text means the kids have loaded; tapping row 1 then deselects 贝贝.
        waitText(in, R.id.check_in_out_desc, in.getString(R.string.check_in_desc_selected_format, 2, 2));
        tapKid(in, 1); // 贝贝 stays home
        in.findViewById(R.id.common_title_right_clickable).performClick();
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(in::isFinishing);
        assertEquals(in.getString(R.string.check_in_submitted), ShadowToast.getTextOfLatestToast());
        String anan = StudentDao.getStudentByClassIdSorted(c.id).get(0).userId;
        // Row 0 of the sorted list is 安安; only that id may appear in checkIn, because 贝贝 was
        // deselected.
        assertTrue(backend.studentsApi.today(c.id).contains("\"checkIn\":[\"" + anan + "\"],\"checkOut\":[]"));

        final Activity out = checkScreen(CheckInOutActivity.TYPE_CHECK_OUT, c.id);
        waitText(out, R.id.check_in_out_desc, out.getString(R.string.check_out_desc_selected_format, 2, 1));
        // Submitted without tapping, so the screen's own preselection is sent; the backend must
        // then list 安安 under checkOut.
        out.findViewById(R.id.common_title_right_clickable).performClick();
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(out::isFinishing);
        assertTrue(backend.studentsApi.today(c.id).contains("\"checkOut\":[\"" + anan + "\"]"));

        // the confirmation still open after the selection was emptied
        final Activity again = checkScreen(CheckInOutActivity.TYPE_CHECK_IN, c.id);
        waitText(again, R.id.check_in_out_desc, again.getString(R.string.check_in_desc_selected_format, 1, 0));
        // A kid is selected, the confirmation is opened, and the same kid is deselected while it
        // is open. Pressing OK then gives the no-student toast and leaves the screen open.
        tapKid(again, 1);
        again.findViewById(R.id.common_title_right_clickable).performClick();
        tapKid(again, 1);
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(again.getString(R.string.check_in_out_no_student_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        // a slow network: the screen, left while its list loads, saves its state at once
        final CountDownLatch held = new CountDownLatch(1);
        // The thread holds the backend object's monitor for 3 s. The latch makes the test wait
        // until the monitor is taken before opening the screen.
        Thread slow = new Thread(() -> {
            synchronized (backend) {
                held.countDown();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        slow.start();
        held.await();
        CheckInOutActivity loading = (CheckInOutActivity) checkScreen(CheckInOutActivity.TYPE_CHECK_OUT, c.id);
        Thread.sleep(300); // the load has reached the network
        long start = System.currentTimeMillis();
        loading.onSaveInstanceState(new Bundle());
        // Saving state must return within 1.5 s while the load is held up, so it cannot wait for
        // that load.
        assertTrue(System.currentTimeMillis() - start < 1500);
        // Joined so the monitor is released before the offline part starts.
        slow.join();

        // offline, the stored list may not be submitted, also after the phone is turned
        shadowOf((ConnectivityManager) loading.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the stored list must still show the failed-to-load text, before
        // and after recreate.
        ActivityController<CheckInOutActivity> offline = Robolectric.buildActivity(CheckInOutActivity.class,
                checkIntent(CheckInOutActivity.TYPE_CHECK_IN, c.id)).setup();
        waitText(offline.get(), R.id.check_in_out_desc, offline.get().getString(R.string.check_in_out_failed_to_load_kids));
        offline.recreate();
        waitText(offline.get(), R.id.check_in_out_desc, offline.get().getString(R.string.check_in_out_failed_to_load_kids));
        tapKid(offline.get(), 1);
        // Tapping a kid on the failed screen must not enable the submit button.
        assertFalse(offline.get().findViewById(R.id.common_title_right_clickable).isEnabled());
    }

    @Test
    public void healthCheckWithAStatusAndANoteIsSubmitted() throws Exception {
        ClassEntity c = classWith("13800000902", "安安", "贝贝");
        String anan = StudentDao.getStudentByClassIdSorted(c.id).get(0).userId;
        // 安安 is checked in by protocol, so the screen opens with one healthy kid and one absent
        // kid.
        DailyCheckProtocol.doCheckInProtocol(c.id, new ArrayList<String>(Arrays.asList(anan))).execute();
        final Activity health = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), HealthCheckActivity.class)
                .putExtra("com.brinotro.xdddev.yuan.String", c.id));
        // checked in: healthy; not checked in: absent
        waitText(health, R.id.health_check_desc, health.getString(R.string.check_health_desc_format, c.name, 2, 2, 1, 0, 1));

        // Row 0's detail button starts the multiline editor; its brief text is formatted with the
        // kid's name.
        row(health, R.id.health_check_list, 0).findViewById(R.id.health_check_item_detail).performClick();
        Intent edit = Driver.nextStarted(1);
        assertEquals(health.getString(R.string.check_health_edit_brief_format, "安安"),
                edit.getStringExtra("com.brinotro.xdddev.multiline_editor_activity.extras.brief_text"));
        Activity editor = Driver.launch(edit);
        Driver.type(editor, R.id.multiline_editor_text, "发烧");
        editor.findViewById(R.id.common_title_right_clickable).performClick();
        assertTrue(editor.isFinishing());
        // The editor was launched on its own, so its result is handed to the health screen by
        // hand; the idle lets the screen apply the note.
        shadowOf(health).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        Driver.idle(200);
        // the note alone is a change: back asks before leaving
        health.onBackPressed();
        assertFalse(health.isFinishing());
        Driver.dismissAlert();
        // Marking row 0 sick moves the counts from (…, 1, 0, 1) to (…, 0, 1, 1), as the two
        // expected strings show.
        row(health, R.id.health_check_list, 0).findViewById(R.id.health_check_item_sick).performClick();
        assertEquals(health.getString(R.string.check_health_desc_format, c.name, 2, 2, 0, 1, 1), text(health, R.id.health_check_desc));

        health.findViewById(R.id.common_title_right_clickable).performClick();
        assertEquals(health.getString(R.string.check_health_confirm_message_format, 0, 1, 1), Driver.alertMessage());
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(health::isFinishing);
        assertEquals(health.getString(R.string.check_health_submitted), ShadowToast.getTextOfLatestToast());
        // The backend's record for 安安 must carry status 1 with the typed note.
        assertTrue(backend.studentsApi.today(c.id).contains("{\"userId\":\"" + anan + "\",\"status\":1,\"detail\":\"发烧\"}"));
    }

    @Test
    public void historyShowsTheDaysCheckInCheckOutAndHealthCheck() throws Exception {
        ClassEntity c = classWith("13800000903", "安安", "贝贝");
        String anan = StudentDao.getStudentByClassIdSorted(c.id).get(0).userId;
        String beibei = StudentDao.getStudentByClassIdSorted(c.id).get(1).userId;
        DailyCheckProtocol.doCheckInProtocol(c.id, new ArrayList<String>(Arrays.asList(anan))).execute();
        DailyCheckProtocol.doCheckOutProtocol(c.id, new ArrayList<String>(Arrays.asList(anan))).execute();
        // Going by the expected history text, status 1 shows as 生病 with its detail and status 2 as
        // 缺勤.
        HealthCheck sick = new HealthCheck(), absent = new HealthCheck();
        sick.userId = anan;
        sick.status = 1;
        sick.detail = "咳嗽";
        absent.userId = beibei;
        absent.status = 2;
        DailyCheckProtocol.submitHealthCheckProtocol(c.id, Arrays.asList(sick, absent)).execute();

        Activity history = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), DailyCheckHistoryActivity.class)
                .putExtra("com.brinotro.xdddev.yuan.Type", 0).putExtra("com.brinotro.xdddev.yuan.String", c.id));
        // The first history item starts with today's ISO date, so the expected text is built from
        // LocalDate.now.
        String today = java.time.LocalDate.now().toString();
        String expected = today + "\n入园签到1人：安安\n离园签退1人：安安\n晨检2人：安安生病（咳嗽）、贝贝缺勤";
        // Polls up to 100 × 100 ms until the history list has any items.
        for (int i = 0; i < 100 && ((AdapterView<?>) history.findViewById(R.id.daily_check_history_list)).getCount() == 0; i++) {
            Driver.idle(100);
        }
        assertEquals(expected, ((AdapterView<?>) history.findViewById(R.id.daily_check_history_list)).getItemAtPosition(0));
    }

    @Test
    public void aMedalIsIssuedToTheSelectedStudent() throws Exception {
        ClassEntity c = classWith("13800000904", "安安", "贝贝");
        // The medal is added on the backend, so the dialog opened later lists it as its first
        // item.
        backend.addMedal("小红花");
        String beibei = StudentDao.getStudentByClassIdSorted(c.id).get(1).userId;
        Activity select = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), StudentSelectActivity.class)
                .putExtra("com.brinotro.xdd.medal_grid.class_user_id", c.userId));
        final ListView list = (ListView) select.findViewById(R.id.student_select_list);
        waitFor(() -> list.getCount() == 2);
        // Row 1 must be 贝贝, whose id the last assertion checks.
        list.performItemClick(row(select, R.id.student_select_list, 1), 1, 1);
        select.findViewById(R.id.common_title_right_clickable).performClick();
        Driver.idle(10);
        AlertDialog medals = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("小红花", medals.getListView().getAdapter().getItem(0));
        // Clicking the first medal issues it and must finish the screen.
        shadowOf(medals).clickOnItem(0);
        waitFor(select::isFinishing);
        assertEquals(select.getString(R.string.medal_issue_issued), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("小红花"), backend.studentsApi.medalsOf(beibei));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanningTheWebPageCodeReportsItAndConfirmingFinishesTheImport() throws Exception {
        Driver.register(backend, "13800000905", "secret1");
        String qr = backend.studentsApi.importContactsQr();
        // The uuid is read from the QR URL's query; the confirm intent must carry the same value.
        String uuid = Uri.parse(qr).getQueryParameter("uuid");
        Activity scan = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), ScanCodeCaptureActivity.class)
                .putExtra("com.brinotro.xdd.yuan.from.manage.fragment", true));
        // The scan screen starts the camera at once, and the camera is launched from that intent.
        Intent cameraIntent = Driver.nextStarted(1);
        CameraActivity camera = (CameraActivity) Driver.launch(cameraIntent);

        // The camera must finish after the picture; its result is handed to the scan screen by
        // hand.
        camera.onPictureTaken(Driver.qrPicture(qr), null); // the page's QR code
        assertTrue(camera.isFinishing());
        shadowOf(scan).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        Intent confirm = Driver.nextStarted(30);
        assertEquals(ScanFinishConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(uuid, confirm.getStringExtra("uuid"));
        // After the scan the backend's state for the uuid is 1, and confirming moves it to 2, as
        // in ScanFinishConfirmTest.
        assertEquals(1, backend.qrState(uuid));
        Activity confirmScreen = Driver.launch(confirm);
        confirmScreen.findViewById(R.id.confirm_signin).performClick();
        waitFor(confirmScreen::isFinishing);
        assertEquals(2, backend.qrState(uuid));
    }

    private static void addRows(Activity add, String... names) {
        for (int i = 0; i < names.length; i++) {
            // The first row already exists; each further name adds a row through the footer before
            // it is filled.
            if (i > 0) {
                add.findViewById(R.id.add_footer).performClick();
            }
            EditText name = (EditText) ((LinearLayout) add.findViewById(R.id.my_li)).getChildAt(i).findViewById(R.id.add_class_edit);
            name.requestFocus(); // Done is enabled by typing into the focused name
            name.setText(names[i]);
        }
        add.findViewById(R.id.common_title_right_clickable).performClick();
        ClassesTest.waitFinish(add);
        assertTrue(add.isFinishing());
    }

    private static ActivityController<StudentListActivity> listScreen(int state, String classUserId) {
        return Robolectric.buildActivity(StudentListActivity.class, ClassesTest.intent(StudentListActivity.class)
                .putExtra("com.brinotro.xdddev.yuan.Int", state).putExtra("com.brinotro.xdddev.yuan.String", classUserId)).setup();
    }

    /** Comes back to the list (a resume during a running load loads nothing) until it shows the count. */
    private static void resumeUntil(ActivityController<StudentListActivity> ctl, String count) {
        for (int i = 0; i < 100 && !text(ctl.get(), R.id.stu_list_student_count).equals(count); i++) {
            // Loops up to 100 × 200 ms; between resumes the idle lets a running load finish.
            if (ctl.get().progressDialog == null) {
                ctl.pause().resume();
            }
            Driver.idle(200);
        }
        assertEquals(count, text(ctl.get(), R.id.stu_list_student_count));
    }

    private static void deleteRow(Activity list, int position) {
        // Edit mode is turned on first; the row is laid out so its delete button can be clicked.
        list.findViewById(R.id.stu_list_edit).performClick();
        row(list, R.id.students_list, position).findViewById(R.id.students_item_delete).performClick();
        pressAlert(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void classListAddsTwoStudentsDeletesOneAndRefusesABadEmail() throws Exception {
        ClassEntity c = classWith("13800000906");
        ActivityController<StudentListActivity> ctl = listScreen(StudentListActivity.STATE_STUDENT_MANAGE, c.userId);
        StudentListActivity list = ctl.get();
        waitText(list, R.id.stu_list_student_count, list.getString(R.string.stu_list_stu_count_format, 0));
        list.findViewById(R.id.stu_list_add_student).performClick();
        Intent add = Driver.nextStarted(1);
        assertEquals(c.id, add.getStringExtra("com.brinotro.xdddev.yuan.String"));
        addRows(Driver.launch(add), "安安", "贝贝");
        // The list shows the added students only after it is resumed and reloads.
        resumeUntil(ctl, list.getString(R.string.stu_list_stu_count_format, 2));

        deleteRow(list, 1);
        waitText(list, R.id.stu_list_student_count, list.getString(R.string.stu_list_stu_count_format, 1));
        // A refetch from the server leaves only 安安 locally, so row 1, 贝贝, was deleted on the
        // server.
        StudentProtocol.getFetchAllProtocol(c.id).execute();
        assertEquals("安安", StudentDao.getStudentsByClassId(c.id).get(0).name);
        assertEquals(1, StudentDao.getStudentsByClassId(c.id).size());

        list.findViewById(R.id.stu_list_edit).performClick();
        // The returned row is not used; the call only lays the list out again after edit mode
        // changes.
        row(list, R.id.students_list, 0);
        list.findViewById(R.id.stu_list_button_email).performClick();
        Driver.idle(10);
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.reset_email)).setText("bad@");
        // "bad@" is typed into the dialog and must be refused with the bad-email toast.
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.stu_list_bad_email), ShadowToast.getTextOfLatestToast());

        // the last student taken out elsewhere: back on the list, it is empty
        StudentProtocol.getDeleteProtocl(StudentDao.getStudentsByClassId(c.id).get(0).userId).execute();
        resumeUntil(ctl, list.getString(R.string.stu_list_stu_count_format, 0));

        // a teacher, who may not edit students, sees the list without the edit button
        ClassEntity own = PublishTest.teacher();
        // The teacher's own class must load with two students, and the edit button must be gone.
        StudentListActivity teachers = listScreen(StudentListActivity.STATE_STUDENT_MANAGE, own.userId).get();
        waitText(teachers, R.id.stu_list_student_count, teachers.getString(R.string.stu_list_stu_count_format, 2));
        assertEquals(View.GONE, teachers.findViewById(R.id.stu_list_edit).getVisibility());
    }

    @Test
    public void staffListAddsATeacherAndDeletesHer() throws Exception {
        Driver.register(backend, "13800000907", "secret1");
        ProfileProtocol.getFetchProtocol().execute();
        ActivityController<StudentListActivity> ctl = listScreen(StudentListActivity.STATE_STAFF_MANAGE, null);
        StudentListActivity list = ctl.get();
        // A fresh school's staff list holds one member before the teacher is added.
        waitText(list, R.id.stu_list_student_count, list.getString(R.string.staff_list_count_format, 1));
        list.findViewById(R.id.common_title_right_clickable).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_teacher).performClick();
        Intent add = Driver.nextStarted(1);
        // The add screen is opened with Int extra 3.
        assertEquals(3, add.getIntExtra("com.brinotro.xdddev.yuan.Int", 0));
        addRows(Driver.launch(add), "王老师");
        resumeUntil(ctl, list.getString(R.string.staff_list_count_format, 2));

        deleteRow(list, 0); // 王 (wang) comes before 园长 (yuan)
        waitText(list, R.id.stu_list_student_count, list.getString(R.string.staff_list_count_format, 1));
        // Pausing and resuming reloads from the server; after a second the count must still be 1.
        ctl.pause().resume(); // the server's staff list no longer has her
        Driver.idle(1000);
        waitText(list, R.id.stu_list_student_count, list.getString(R.string.staff_list_count_format, 1));
    }

    @Test
    public void studentProfileRenamesResetsTheDadsPasswordAndTransfersClass() throws Exception {
        ClassEntity c = classWith("13800000908", "安安");
        ClassesTest.newClass("大二");
        final Student st = StudentDao.getStudentsByClassId(c.id).get(0);
        ActivityController<EditStudentProfileActivity> ctl = Robolectric.buildActivity(EditStudentProfileActivity.class,
                ClassesTest.intent(EditStudentProfileActivity.class).putExtra("com.brinotro.xdd.medal_grid.student_id", st.userId)
                        .putExtra("com.brinotro.xdd.class_id", c.id)).setup();
        final Activity profile = ctl.get();
        View kid = profile.findViewById(R.id.kid_view);
        // Tapping the icon opens the name editor, reached through Driver.follow.
        kid.findViewById(R.id.edit_profile_icon_view).performClick();
        Activity editor = Driver.follow();
        Driver.type(editor, R.id.modified_name, "安宝");
        editor.findViewById(R.id.common_title_right_clickable).performClick();
        ClassesTest.waitFinish(editor);
        // Pause and resume make the profile redraw the renamed kid.
        ctl.pause().resume();
        assertEquals("安宝", ((TextView) kid.findViewById(R.id.name_edit_text)).getText().toString());

        View dadPwd = profile.findViewById(R.id.edit_student_profile_section_dad).findViewById(R.id.item_pwd);
        String old = ((TextView) dadPwd.findViewById(R.id.text_view)).getText().toString();
        // Resetting gives the dad a new initial password; after refetching the users, the stored
        // one must differ from the text shown before.
        dadPwd.findViewById(R.id.op_text_view).performClick();
        assertEquals(profile.getString(R.string.reset_inital_password_successed), ClassesTest.toastAfter(ShadowToast.getTextOfLatestToast()));
        UserProtocol.fetchUsers(Collections.singleton(st.dadUserId), true);
        assertFalse(old.equals(UserDao.getUserByID(st.dadUserId).initialPasswd));

        profile.findViewById(R.id.kid_edit_transfer_class).performClick();
        Intent move = Driver.nextStarted(1);
        Activity transfer = Driver.launch(move);
        // Class rows show the name with 班 added, so the class 大二 is tapped as 大二班.
        ClassesTest.tapRow((ListView) transfer.findViewById(R.id.transfer_lv), "大二班");
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        ClassesTest.waitFinish(transfer);
        // The new class id comes from the transfer result. It must differ from the old class, and
        // its name must show on the profile row.
        String moved = shadowOf(transfer).getResultIntent().getStringExtra("com.brinotro.xdd.class_id");
        shadowOf(profile).receiveResult(move, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
        ctl.pause().resume();
        assertFalse(c.id.equals(moved));
        assertEquals(ClassDao.getClassById(moved).name, text(profile.findViewById(R.id.kid_edit_transfer_class), R.id.item_value));
    }

    @Test
    public void staffProfileAssignsClasses() throws Exception {
        ClassEntity c = classWith("13800000909");
        String wang = ClassesTest.newStaff(1, "王老师").id;
        Activity profile = Driver.launch(ClassesTest.intent(EditStudentProfileActivity.class)
                .putExtra("com.brinotro.xdd.medal_grid.student_id", wang));
        profile.findViewById(R.id.item_assign_class).performClick();
        Activity assign = Driver.follow();
        final ListView classes = (ListView) assign.findViewById(R.id.survey_choose_class_list);
        waitFor(() -> classes.getCount() > 0);
        // Assigns the class from classWith, which the list shows as 大一班.
        ClassesTest.tapRow((ListView) assign.findViewById(R.id.survey_choose_class_list), "大一班");
        assign.findViewById(R.id.common_title_right_clickable).performClick();
        ClassesTest.waitFinish(assign);
        UserProtocol.getSchoolStaffProtocol().execute();
        // chargeOf must hold the class's userId, not its id.
        assertEquals(Arrays.asList(c.userId), UserDao.getUserByID(wang).chargeOf);
    }

    @Test
    public void aKidOfAnotherClassCannotBeCheckedIn() throws Exception {
        ClassEntity a = classWith("13800000910", "安安");
        ClassEntity b = ClassesTest.newClass("大二");
        try {
            // A student of class a is checked into class b; the call must throw XddException with
            // code 400, or fail() ends the test.
            DailyCheckProtocol.doCheckInProtocol(b.id,
                    new ArrayList<String>(Arrays.asList(StudentDao.getStudentsByClassId(a.id).get(0).userId))).execute();
            fail();
        } catch (XddException e) {
            assertEquals(400, e.getCode());
        }
        // The refused check-in must leave class b's checkIn list empty.
        assertTrue(backend.studentsApi.today(b.id).contains("\"checkIn\":[]"));
    }
}

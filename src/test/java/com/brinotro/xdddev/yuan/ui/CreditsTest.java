/*
 * Robolectric tests for the credits scoreboards and record lists. school(n) registers a master,
 * creates class 大一 with kid 小明, and adds n notes by the master and one by the kid's father, so
 * each expected score follows from those note counts. Each test opens a screen through open with a
 * flag and an id. loaded then polls until the list holds the expected number of data rows and
 * asserts that number, and rowText reads one field of a row. pickMenu and pullUp drive the title
 * menu and the load-more gesture.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.ui.activity.CreditsActivity;
import com.brinotro.xdddev.yuan.ui.activity.CreditsDetailsActivity;
import com.brinotro.xdddev.yuan.ui.activity.ParentsCreditsActivity;
import com.brinotro.xdddev.yuan.ui.activity.ParentsCreditsDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Scoreboards and records: each note a user posts earns 2 points (computed by the stand-in backend). */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends WithBackend {

    /**
     * Incremented on each registration, so every call registers a new number.
     */
    private static long mobile = 13800001400L;

    /** A master with class "大一" holding kid "小明"; the master posted n notes, 小明爸爸 one. */
    static ClassEntity school(int n) throws Exception {
        Driver.register(backend, String.valueOf(mobile++), "secret1");
        ProfileProtocol.getFetchProtocol().execute();
        SchoolProtocol.getFetchProtocol().execute();
        ClassProtocol.getClassCreateProtocol("大一", AccountDao.getCurrentSchoolId()).execute();
        // The new school holds only this class, so index 0 is 大一.
        ClassEntity c = ClassDao.getSchoolClasses(AccountDao.getCurrentSchoolId(), false).get(0);
        StudentProtocol.getCreateProtocol("小明", null, c.id).execute();
        StudentProtocol.getFetchAllProtocol(c.id).execute();
        // Each note is worth 2 points, so n notes give the master 2n.
        for (int i = 0; i < n; i++) {
            backend.addNote(AccountDao.getCurrentUserId(), "动态" + i);
        }
        backend.addNote(dad(c), "家长的动态");
        return c;
    }

    static String dad(ClassEntity c) {
        // 小明 is the class's only student, so index 0 is that kid.
        Student kid = StudentDao.getStudentsByClassId(c.id).get(0);
        return kid.dadUserId;
    }

    static Activity open(Class<?> cls, int flag, String id) {
        return Driver.launch(new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("com.brinotro.xdddev.yuan.flag", flag).putExtra("com.brinotro.xdddev.yuan.String", id)
                .putExtra("com.brinotro.xdddev.yuan.title", "管理"));
    }

    static ListView loaded(Activity a, int listId, int rows) throws Exception {
        ListView list = (ListView) a.findViewById(listId);
        // Counts only data rows, leaving out header and footer views, and polls up to 100 times
        // before the assertion settles it.
        for (int i = 0; i < 100 && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() != rows; i++) {
            Driver.idle(100);
        }
        assertEquals(rows, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        return list;
    }

    static String rowText(ListView list, int position, int id) {
        // Positions are offset past any header views to reach the adapter's data rows.
        int at = position + list.getHeaderViewsCount();
        // getView with a null convertView builds a new row, so the row need not be on screen.
        return ((TextView) list.getAdapter().getView(at, null, list).findViewById(id)).getText().toString();
    }

    /** Taps the title and picks a menu entry. */
    static void pickMenu(Activity a, int index) {
        a.findViewById(R.id.widget_title_middle).performClick();
        // Entries are the popup content's children in order, so index 0 is the first menu entry.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(index).performClick();
        Driver.idle(10);
    }

    /** Drags the list up past its end and lets go, as a user asks for more. */
    static void pullUp(ListView list) {
        // Scrolls to the last row, then sends a down event at y 400 and moves to -100 and lifts:
        // an upward drag of 500 pixels past the end.
        list.setSelection(list.getCount() - 1);
        Driver.idle(10);
        long t = SystemClock.uptimeMillis();
        int[] ys = {400, 300, 100, -100};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            list.onTouchEvent(MotionEvent.obtain(t, t + i, action, 10, ys[i], 0));
        }
        list.onTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 10, -100, 0));
        Driver.idle(10);
    }

    @Test
    public void teacherAndClassScoreboardsCountEachPostedNote() throws Exception {
        // Three notes give the master 3 × 2 = 6, shown on the row named 园长.
        ClassEntity c = school(3);
        Activity teachers = open(CreditsActivity.class, 1, null);
        ListView list = loaded(teachers, R.id.lv_credits, 1);
        assertEquals("6", rowText(list, 0, R.id.credits_item_score));
        assertEquals("园长", rowText(list, 0, R.id.credits_item_name));
        // Menu entry 4 switches to the total board titled 总积分榜.
        pickMenu(teachers, 4);
        assertEquals("总积分榜", ((TextView) teachers.findViewById(R.id.widget_title_middle)).getText().toString());
        loaded(teachers, R.id.lv_credits, 1);

        // Flag 2 shows the class board; the class has 2 points from the father's single note.
        Activity classes = open(CreditsActivity.class, 2, null);
        list = loaded(classes, R.id.lv_credits, 1);
        assertEquals(UserDao.getUserByID(c.userId).getFullName(), rowText(list, 0, R.id.credits_item_name));
        assertEquals("2", rowText(list, 0, R.id.credits_item_score));
        list.performItemClick(null, 0, 0);
        Intent records = Driver.nextStarted(1);
        assertEquals(CreditsDetailsActivity.class.getName(), records.getComponent().getClassName());
        assertEquals(c.userId, records.getStringExtra("com.brinotro.xdddev.yuan.String"));
    }

    @Test
    public void oneUsersRecordsByTypeLoadMorePageByPage() throws Exception {
        // Twelve notes: the first page shows 10, a pull-up loads the other 2, and the footer goes
        // once nothing is left.
        school(12);
        Activity records = open(CreditsDetailsActivity.class, 2, AccountDao.getCurrentUserId());
        ListView list = loaded(records, R.id.point_details_list, 10);
        assertEquals("+2", rowText(list, 0, R.id.credits_detail_score));
        pullUp(list);
        loaded(records, R.id.point_details_list, 12);
        assertEquals(0, list.getFooterViewsCount());

        // Entry 0 shows today's records: 10 rows, with no footer offering more.
        pickMenu(records, 0); // today: one page, no "more"
        loaded(records, R.id.point_details_list, 10);
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void aClassParentsScoreboardOpensOneParentsRecords() throws Exception {
        ClassEntity c = school(0);
        // Flag 4 with the class id lists the class's parents: 小明爸爸 with 2 points, then a parent
        // with 0.
        Activity parents = open(ParentsCreditsActivity.class, 4, c.id);
        ListView list = loaded(parents, R.id.lv_credits, 2);
        assertEquals("小明爸爸", rowText(list, 0, R.id.credits_item_name));
        assertEquals("2", rowText(list, 0, R.id.credits_item_score));
        assertEquals("0", rowText(list, 1, R.id.credits_item_score));
        list.performItemClick(null, 0, 0);
        Activity one = Driver.follow();
        assertTrue(one instanceof ParentsCreditsDetailsActivity);
        list = loaded(one, R.id.point_details_list, 1);
        // The father's single record has the reason 发布动态.
        assertEquals("发布动态", rowText(list, 0, R.id.credits_detail_reason));
    }

    @Test
    public void aTeacherMayNotSeeTheTeachersScoreboard() throws Exception {
        school(1);
        SchoolProtocol.getCreateStaffProtocol(1, "李老师").execute();
        User teacher = null;
        for (User u : UserDao.getStaffList(AccountDao.getCurrentSchoolId())) {
            // The loop keeps the last staff member named 李老师.
            teacher = "李老师".equals(u.name) ? u : teacher;
        }
        AccountProtocol.signIn(teacher.doudouNo, teacher.initialPasswd).execute();
        Activity teachers = open(CreditsActivity.class, 1, null);
        for (int i = 0; i < 100 && !teachers.isFinishing(); i++) {
            Driver.idle(100);
        }
        // A teacher opening the teachers' board gets the forbidden toast and the screen finishes.
        assertTrue(teachers.isFinishing());
        assertEquals(teachers.getString(R.string.credits_record_view_failed_forbidden), ShadowToast.getTextOfLatestToast());
    }
}

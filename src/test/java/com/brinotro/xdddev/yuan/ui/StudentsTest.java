package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.ui.activity.CheckInOutActivity;
import com.brinotro.xdddev.yuan.ui.activity.HealthCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Students, staff and the daily checks of a class, from the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class StudentsTest extends WithBackend {

    /** A registered master with a class "大一" holding these students (stored locally too). */
    private static ClassEntity classWith(String mobile, String... kids) throws Exception {
        Driver.register(backend, mobile, "secret1");
        ProfileProtocol.getFetchProtocol().execute();
        ClassProtocol.getClassCreateProtocol("大一", AccountDao.getCurrentSchoolId()).execute();
        ClassEntity c = ClassDao.getSchoolClasses(AccountDao.getCurrentSchoolId(), false).get(0);
        for (String kid : kids) {
            StudentProtocol.getCreateProtocol(kid, null, c.id).execute();
        }
        StudentProtocol.getFetchAllProtocol(c.id).execute();
        return c;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Driver.idle(100);
        }
        assertTrue(condition.call());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pressAlert(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
    }

    private static Activity checkScreen(int type, String classId) {
        return Driver.launch(new Intent(RuntimeEnvironment.getApplication(), CheckInOutActivity.class)
                .putExtra("com.brinotro.xdddev.yuan.Type", type).putExtra("com.brinotro.xdddev.yuan.String", classId));
    }

    private static void tapKid(Activity screen, int position) {
        GridView grid = (GridView) screen.findViewById(R.id.check_in_out_grid_view);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void checkInThenCheckOutTheCheckedInAndNobodySelectedIsRefused() throws Exception {
        final ClassEntity c = classWith("13800000901", "安安", "贝贝");
        final Activity in = checkScreen(CheckInOutActivity.TYPE_CHECK_IN, c.id);
        waitFor(() -> text(in, R.id.check_in_out_desc).equals(in.getString(R.string.check_in_desc_selected_format, 2, 2)));
        tapKid(in, 1); // 贝贝 stays home
        in.findViewById(R.id.common_title_right_clickable).performClick();
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(in::isFinishing);
        assertEquals(in.getString(R.string.check_in_submitted), ShadowToast.getTextOfLatestToast());
        String anan = StudentDao.getStudentByClassIdSorted(c.id).get(0).userId;
        assertTrue(backend.studentsApi.today(c.id).contains("\"checkIn\":[\"" + anan + "\"],\"checkOut\":[]"));

        final Activity out = checkScreen(CheckInOutActivity.TYPE_CHECK_OUT, c.id);
        waitFor(() -> text(out, R.id.check_in_out_desc).equals(out.getString(R.string.check_out_desc_selected_format, 2, 1)));
        out.findViewById(R.id.common_title_right_clickable).performClick();
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor(out::isFinishing);
        assertTrue(backend.studentsApi.today(c.id).contains("\"checkOut\":[\"" + anan + "\"]"));

        // the confirmation still open after the selection was emptied
        final Activity again = checkScreen(CheckInOutActivity.TYPE_CHECK_IN, c.id);
        waitFor(() -> text(again, R.id.check_in_out_desc).equals(again.getString(R.string.check_in_desc_selected_format, 1, 0)));
        tapKid(again, 1);
        again.findViewById(R.id.common_title_right_clickable).performClick();
        tapKid(again, 1);
        pressAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(again.getString(R.string.check_in_out_no_student_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }
}

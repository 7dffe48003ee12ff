package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.yuan.ui.widget.LabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pushes fetched after sign-in: the service account's new notes on the Me tab, or as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithBackend {

    /** The push alarm that sign-in started goes off. */
    private static void pushAlarm() throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).peekNextScheduledAlarm().operation.send();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void serviceNotesFetchedWhileHomeShowsBadgeTheMeTabAndTheServiceRowClearsIt() throws Exception {
        Driver.register(backend, "13800001801", "secret1");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.EXTRA_TAB, 4)).setup();
        backend.addNote(AccountDao.secretaryId, "开学通知");
        backend.addNote(AccountDao.secretaryId, "家长会通知");
        pushAlarm();
        LabelView service = (LabelView) ((LinearLayout) home.get().findViewById(R.id.cover_menu_container)).getChildAt(0);
        Driver.until(10, () -> service.coverSecretaryUnread.getVisibility() == View.VISIBLE);
        assertEquals("2", service.coverSecretaryUnread.getText().toString());
        assertEquals(0, shadowOf(notifications()).size());

        service.performClick();
        assertEquals(UserTimelineActivity.class.getName(), Driver.nextStarted(1).getComponent().getClassName());
        home.pause().resume();
        assertEquals(View.GONE, service.coverSecretaryUnread.getVisibility());
    }

    @Test
    public void pushInTheBackgroundPostsANotificationThatOpensTheServiceTimelineAndBackExits() throws Exception {
        Driver.register(backend, "13800001802", "secret1");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().onBackPressed();
        home.pause().stop().destroy();
        Driver.nextStarted(1); // the exit
        backend.addNote(AccountDao.secretaryId, "放假通知");
        pushAlarm();
        Driver.until(10, () -> shadowOf(notifications()).size() == 1);
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("放假通知", shadowOf(n).getContentText().toString());

        Activity root = Driver.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(root instanceof RootActivity);
        Activity timeline = Driver.follow();
        assertTrue(timeline instanceof UserTimelineActivity);
        assertEquals(AccountDao.secretaryId, timeline.getIntent().getStringExtra(BaseConstants.EXTRA_STRING));
        timeline.onBackPressed();
        Intent exit = Driver.nextStarted(1);
        assertEquals(RootActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra(BaseConstants.EXTRA_FLAG, false));
    }
}

/*
 * Robolectric tests for the push fetch that starts at sign-in, each run by firing the scheduled
 * alarm by hand after the backend has new data. While the home screen is up, new notes from the
 * service account show only as a badge count on the Me tab; with the app closed, they post a
 * notification. Opening a notification goes through RootActivity to the target screen, either the
 * service account's timeline or a chat. The tests check where the navigation lands and what each
 * screen does when left.
 */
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
import android.widget.ListView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ChatDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.ChatProtocol;
import com.brinotro.xdddev.yuan.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.yuan.ui.widget.LabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pushes fetched after sign-in: the service account's new notes on the Me tab, or as a notification; chat messages as notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithBackend {

    /** The push alarm that sign-in started goes off. */
    private static void pushAlarm() throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the next scheduled alarm, which runs the push fetch that
        // sign-in started.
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
        // The badge counts both notes added to the backend, and no notification is posted while
        // home is showing.
        assertEquals("2", service.coverSecretaryUnread.getText().toString());
        assertEquals(0, shadowOf(notifications()).size());

        service.performClick();
        assertEquals(UserTimelineActivity.class.getName(), Driver.nextStarted(1).getComponent().getClassName());
        // After the row is tapped, pausing and resuming home refreshes the badge, which is then
        // hidden.
        home.pause().resume();
        assertEquals(View.GONE, service.coverSecretaryUnread.getVisibility());
    }

    @Test
    public void pushInTheBackgroundPostsANotificationThatOpensTheServiceTimelineAndBackExits() throws Exception {
        Driver.register(backend, "13800001802", "secret1");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.get().onBackPressed();
        home.pause().stop().destroy();
        // Consumes the intent started by backing out of home, so the later nextStarted calls see
        // only the intents started after it.
        Driver.nextStarted(1); // the exit
        backend.addNote(AccountDao.secretaryId, "放假通知");
        pushAlarm();
        Driver.until(10, () -> shadowOf(notifications()).size() == 1);
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("放假通知", shadowOf(n).getContentText().toString());

        // The notification's saved intent goes to RootActivity first, and Driver.follow then opens
        // the activity it forwards to.
        Activity root = Driver.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(root instanceof RootActivity);
        Activity timeline = Driver.follow();
        assertTrue(timeline instanceof UserTimelineActivity);
        assertEquals(AccountDao.secretaryId, timeline.getIntent().getStringExtra(BaseConstants.EXTRA_STRING));
        timeline.onBackPressed();
        Intent exit = Driver.nextStarted(1);
        assertEquals(RootActivity.class.getName(), exit.getComponent().getClassName());
        // Backing out of the timeline starts RootActivity with EXTRA_FLAG set to true.
        assertTrue(exit.getBooleanExtra(BaseConstants.EXTRA_FLAG, false));
    }

    @Test
    public void aChatPushedInTheBackgroundOpensFromItsNotificationWithItsTitleAndSettings() throws Exception {
        ClassEntity cls = ChatTest.masterWithClass();
        String master = ProfileDao.getCurrent().id, masterMobile = ProfileDao.getCurrent().mobile;
        User dad = ChatTest.parent(cls, "小明爸爸");
        // the dad, on his own phone: the chat is not stored on the master's
        ChatTest.signIn(dad.mobile, dad.initialPasswd);
        // The dad's single chat with the master is opened and two messages are sent in it, so the
        // master has unread chat messages.
        ChatProtocol single = ChatProtocol.getSingleChat(master);
        single.execute();
        ChatProtocol.sendChatEntry(single.getChatId(), "园长好").execute();
        ChatProtocol.sendChatEntry(single.getChatId(), "明天开会吗").execute();
        ChatDao.deleteChatById(single.getChatId());
        ChatTest.signIn(masterMobile, "secret1");

        pushAlarm();
        Driver.until(10, () -> shadowOf(notifications()).size() == 1);
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's text is the second message, 明天开会吗.
        assertEquals("明天开会吗", shadowOf(n).getContentText().toString());
        Driver.launch(shadowOf(n.contentIntent).getSavedIntent());
        Activity chat = Driver.follow();
        assertTrue(chat instanceof ChatEntryActivity);
        // Waits until the chat title becomes the dad's name, which arrives after the chat is
        // opened, then checks both messages are listed.
        Driver.until(10, () -> "小明爸爸".equals(ChatTest.title(chat)));
        assertEquals(2, ((ListView) chat.findViewById(R.id.chat_entry_list)).getAdapter().getCount());
        chat.findViewById(R.id.common_title_right_clickable).performClick();
        Intent settings = Driver.nextStarted(1);
        assertTrue(settings.getBooleanExtra("com.brinotro.xdddev.yuan.flag", false));
        // The title's right button opens the chat settings with the flag extra set and the dad's
        // id as the String extra.
        assertEquals(dad.id, settings.getStringExtra("com.brinotro.xdddev.yuan.String"));
    }
}

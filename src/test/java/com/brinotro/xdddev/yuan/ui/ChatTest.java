/*
 * Drives the chat, contacts and forum screens with Robolectric as the master of a new school,
 * checking both the views and the stored or server state. Screens are opened with open() or
 * next(), which keep each ActivityController in a shared map. deliver() later uses that map to
 * pause a parent, hand it a child's result and resume it. Most steps wait with until(), which
 * polls a condition between Driver.idle calls, because loads and sends finish asynchronously.
 * Switching user goes through signIn(), and results are checked again through ChatProtocol,
 * ForumProtocol and the DAOs.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.ChatDao;
import com.brinotro.xdddev.yuan.dao.ChatEntryDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ForumDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Forum;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.ChatProtocol;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.ForumProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.yuan.ui.activity.ForumCreateActivity;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.SettingChatActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ChatWithAdapter;
import com.brinotro.xdddev.yuan.ui.adapter.ContactsExpandableAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Contacts and forum tabs, conversations, their settings and the school's chat switches, for the master of a new kindergarten. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends WithBackend {

    /**
     * Each masterWithClass call takes two numbers from here, one for the master and one for the
     * student, so registrations never reuse a mobile while the class is loaded.
     */
    private static long mobile = 13800001000L;

    /** A signed-in master with a class "大一班" whose student 小明 has a dad and a mom. */
    static ClassEntity masterWithClass() throws Exception {
        Driver.register(backend, String.valueOf(mobile++), "secret1");
        // The profile and school are fetched before a class is created. The parent list is fetched
        // afterwards so ClassDao can give the parents to parent().
        ProfileProtocol.getFetchProtocol().execute();
        SchoolProtocol.getFetchProtocol().execute();
        ClassProtocol.getClassCreateProtocol("大一", null).execute();
        ClassEntity cls = ClassDao.getSchoolClasses(true).get(0);
        StudentProtocol.getCreateProtocol("小明", String.valueOf(mobile++), cls.id).execute();
        ClassProtocol.getParentListProtocol(cls.id).execute();
        return cls;
    }

    static User parent(ClassEntity cls, String name) {
        // Matches on the full name and fails with an AssertionError instead of returning null, so
        // a missing parent shows up at once.
        for (User u : ClassDao.getClassByIdWithParent(cls.id).parents) {
            if (name.equals(u.getFullName())) {
                return u;
            }
        }
        throw new AssertionError("no parent " + name);
    }

    static Intent intent(Class<?> cls) {
        // Every screen opened through this helper gets the same title extra.
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("com.brinotro.xdddev.yuan.title", "通讯录");
    }

    /** Polls until 'done' returns true (it is not called again after that); fails after ~30 s of fake time. */
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (done.call()) {
                return;
            }
            Driver.idle(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Holds controllers by activity. open() fills the map and deliver() reads it; nothing removes
     * entries during a test.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    /** Creates, starts and resumes the activity the intent names, keeping its controller. */
    static Activity open(Intent intent) throws Exception {
        // The activity class is loaded by name from the intent's component, so the intent must be
        // explicit.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.put(c.get(), c);
        return c.get();
    }

    /** The activity the app starts next, opened. */
    static Activity next() throws Exception {
        // A null intent means nothing was started, which fails the test with a message.
        Intent intent = Driver.nextStarted(10);
        if (intent == null) {
            throw new AssertionError("the app started no activity");
        }
        return open(intent);
    }

    /** Waits for the child to finish, hands its result to the parent and resumes the parent. */
    static void deliver(Activity parent, Activity child) throws Exception {
        until(child::isFinishing);
        // The parent is paused before the result and resumed after it, matching Android's order,
        // in which onActivityResult comes before onResume.
        screens.get(parent).pause();
        // The request intent names the child's class so Robolectric can match it to the request
        // code the parent used. The child's result code and data are passed on unchanged.
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        screens.get(parent).resume();
        Driver.idle(10);
    }

    static void send(Activity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.chat_entry_input)).setText(text);
        // The helper treats the emptied input as the sign that the screen has taken the message.
        chat.findViewById(R.id.chat_entry_send).performClick();
        until(() -> ((EditText) chat.findViewById(R.id.chat_entry_input)).getText().length() == 0);
    }

    static String lastMessage(Activity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chat_entry_list);
        // Builds a fresh view for the last row, so the list must hold at least one message.
        int n = list.getAdapter().getCount();
        View row = list.getAdapter().getView(n - 1, null, list);
        return ((TextView) row.findViewById(R.id.chat_entry_item_text)).getText().toString();
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.widget_title_middle)).getText().toString();
    }

    /** Clicks the member-grid cell showing this mark or name. */
    static boolean clickCell(View v, String text) {
        // Depth-first search for a mark or name label carrying the text. Labels with other ids are
        // ignored.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                && (v.getId() == R.id.widget_member_mark || v.getId() == R.id.widget_member_name)) {
            View cell = v;
            // Climbs from the label to the nearest view that has a click listener, and clicks
            // that.
            while (!cell.hasOnClickListeners()) {
                cell = (View) cell.getParent();
            }
            cell.performClick();
            Driver.idle(10);
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickCell(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Returning false lets until() retry while the grid is still being filled.
        return false;
    }

    /** In the contact picker: opens the row with this name, then ticks the persons with those names and confirms. */
    static void pick(Activity with, String group, String... persons) throws Exception {
        ListView list = (ListView) with.findViewById(R.id.lv_contact_list);
        // Opening the group row loads its persons. Each person's row is therefore waited for, and
        // its position looked up again, before the click.
        until(() -> row(list, group) >= 0);
        list.performItemClick(null, row(list, group), 0);
        for (String person : persons) {
            until(() -> row(list, person) >= 0);
            list.performItemClick(null, row(list, person), 0);
        }
        with.findViewById(R.id.btn_sure).performClick();
    }

    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is cast to ChatWithData and matched on userName. The method gives
            // -1 when no row has the name.
            if (name.equals(((ChatWithAdapter.ChatWithData) list.getAdapter().getItem(i)).userName)) {
                return i;
            }
        }
        return -1;
    }

    static void confirm() {
        Driver.alertMessage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button of the most recent dialog is clicked, then the looper is idled.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Driver.idle(10);
    }

    @Test
    public void chatWithOnePersonThenAGroupOfTwo() throws Exception {
        ClassEntity cls = masterWithClass();
        User dad = parent(cls, "小明爸爸");

        // the person screen starts a one-to-one chat; a message goes to the server and is read back
        Activity profile = open(intent(UserProfileActivity.class).putExtra("com.brinotro.xdddev.yuan.String", dad.id));
        profile.findViewById(R.id.user_profile_actions).performClick();
        Activity chat = next();
        assertEquals("小明爸爸", title(chat));
        send(chat, "你好");
        String chatId = ChatDao.getChatByUserId(dad.id).id;
        // The local entries are deleted, so the reopened screen can only show the message by
        // reading it back from the server.
        ChatEntryDao.deleteChatEntryByChatId(chatId);
        // A copy of the first chat's intent opens the same conversation in a new activity.
        Activity again = open(new Intent(chat.getIntent()));
        until(() -> ((ListView) again.findViewById(R.id.chat_entry_list)).getAdapter().getCount() == 1);
        assertEquals("你好", lastMessage(again));

        // "+" with a second person (from the class) makes a new group of three; the one-to-one stays
        again.findViewById(R.id.common_title_right_clickable).performClick();
        Activity settings = next();
        // The member grid fills asynchronously, hence the polling for the "+" cell.
        until(() -> clickCell(settings.findViewById(R.id.rl_members), "+"));
        Activity with = next();
        pick(with, "大一班", "小明妈妈");
        // The picker's result goes to the settings screen. The settings screen's own result then
        // goes back to the chat when it is left with Back.
        deliver(settings, with);
        settings.onBackPressed();
        deliver(again, settings);
        until(() -> "群聊(3)".equals(title(again)));
        // The new group starts with no messages.
        assertEquals(0, ((ListView) again.findViewById(R.id.chat_entry_list)).getAdapter().getCount());
        send(again, "大家好");
        assertEquals("大家好", lastMessage(again));
        // After a server refresh the original chat still has type 0 and two members.
        ChatProtocol.getChatDetail(chatId).execute();
        assertEquals(0, ChatDao.getChatByID(chatId).type);
        assertEquals(2, ChatDao.getChatByID(chatId).members.size());
    }

    @Test
    public void groupSettingsRenameRemoveAddDeleteAndClearARecord() throws Exception {
        ClassEntity cls = masterWithClass();
        User dad = parent(cls, "小明爸爸"), mom = parent(cls, "小明妈妈");
        ChatProtocol created = ChatProtocol.newChat(Arrays.asList(dad.id, mom.id));
        created.execute();
        // With the single flag false, the screen opens the chat by its id.
        Intent open = intent(ChatEntryActivity.class)
                .putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", false)
                .putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", created.getChatId());
        Activity chat = open(open);

        // the owner removes the dad, adds him back and renames the group
        chat.findViewById(R.id.common_title_right_clickable).performClick();
        Activity settings = next();
        // After "−", clicking the dad's cell removes him. The wait ends once the stored chat shows
        // two members.
        until(() -> clickCell(settings.findViewById(R.id.rl_members), "−"));
        assertTrue(clickCell(settings.findViewById(R.id.rl_members), "小明爸爸"));
        until(() -> ChatDao.getChatByID(created.getChatId()).members.size() == 2);
        assertTrue(clickCell(settings.findViewById(R.id.rl_members), "+"));
        Activity with = next();
        pick(with, "大一班", "小明爸爸");
        deliver(settings, with);
        ((EditText) settings.findViewById(R.id.settings_chat_name).findViewById(R.id.setting_edit_value)).setText("家长群");
        // The typed name is saved when the settings screen is left. The server read below confirms
        // the name and the three members.
        settings.onBackPressed();
        until(settings::isFinishing);
        ChatProtocol.getChatDetail(created.getChatId()).execute();
        assertEquals("家长群", ChatDao.getChatByID(created.getChatId()).name);
        assertEquals(3, ChatDao.getChatByID(created.getChatId()).members.size());

        // deleting the group closes the conversation
        chat.findViewById(R.id.common_title_right_clickable).performClick();
        Activity settings2 = next();
        // The delete button is waited on until it is shown, then clicked and confirmed.
        until(() -> settings2.findViewById(R.id.btn_delete_chat).getVisibility() == View.VISIBLE);
        settings2.findViewById(R.id.btn_delete_chat).performClick();
        confirm();
        deliver(chat, settings2);
        assertTrue(chat.isFinishing());
        // The group is gone from ChatDao once the deletion is confirmed.
        assertNull(ChatDao.getChatByID(created.getChatId()));

        // clearing a one-to-one record leaves nothing to read back
        ChatProtocol single = ChatProtocol.getSingleChat(dad.id);
        single.execute();
        ChatProtocol.sendChatEntry(single.getChatId(), "你好").execute();
        Activity one = open(intent(ChatEntryActivity.class)
                .putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true)
                .putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", dad.id));
        one.findViewById(R.id.common_title_right_clickable).performClick();
        Activity settings3 = next();
        // For a one-to-one chat the same button reads "清空聊天记录". Waiting for that label also waits
        // for the screen to finish loading.
        until(() -> "清空聊天记录".equals(((TextView) settings3.findViewById(R.id.btn_delete_chat)).getText().toString()));
        settings3.findViewById(R.id.btn_delete_chat).performClick();
        confirm();
        deliver(one, settings3);
        assertTrue(one.isFinishing());
        // Entries are fetched again from the server, so an empty list means the record was cleared
        // there.
        ChatProtocol.getChatEntries(single.getChatId()).execute();
        assertTrue(ChatEntryDao.getChatEntriesByChatId(single.getChatId()).isEmpty());
    }

    @Test
    public void schoolChatSwitchIsStoredOnLeaving() throws Exception {
        masterWithClass();
        Activity s = open(intent(SettingChatActivity.class));
        // The switch is the check button inside the teacher setting row.
        CheckBox teacher = (CheckBox) s.findViewById(R.id.settings_chat_teacher).findViewById(R.id.setting_check_button);
        // It starts checked. The change is only sent when the screen is left with Back.
        until(teacher::isChecked);
        teacher.setChecked(false);
        s.onBackPressed();
        until(s::isFinishing);
        ChatProtocol settings = ChatProtocol.getSettings();
        settings.execute();
        // After the server read, the teacher flag is 0, the master flag stays 1 and the stored
        // profile's chatT is 0.
        assertEquals(0, settings.getChatTeacherFlag());
        assertEquals(1, settings.getChatMasterFlag());
        assertEquals(0, ProfileDao.getCurrent().chatT);
    }

    @Test
    public void contactsTabListsClassParentsToOpenCallAndText() throws Exception {
        ClassEntity cls = masterWithClass();
        User dad = parent(cls, "小明爸爸");
        // 王老师 was added on another phone: the server has her, this phone's store doesn't
        User wang = ClassesTest.newStaff(1, "王老师");
        // With her removed locally, the contacts tab can only list her by reloading from the
        // server after signing in again.
        UserDao.deleteUserById(wang.id);
        Activity home = Driver.signInAgain(ProfileDao.getCurrent().mobile, "secret1");
        home.findViewById(R.id.home_tab_contacts).performClick();
        Driver.idle(10);
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.contacts_list);
        ContactsExpandableAdapter adapter = (ContactsExpandableAdapter) list.getExpandableListAdapter();
        // Both groups appear once the contacts load. Their positions are looked up by label.
        until(() -> group(adapter, "大一班") >= 0 && group(adapter, "阳光幼儿园") >= 0);
        int s = group(adapter, "阳光幼儿园");
        list.expandGroup(s);
        until(() -> adapter.getRealChildrenCount(s) == 2); // 园长, 王老师
        int g = group(adapter, "大一班");
        list.expandGroup(g);
        until(() -> adapter.getRealChildrenCount(g) == 2);
        // The order of the two parents in the class group is not fixed, so the dad's child index
        // is chosen by id.
        int c = adapter.getChild(g, 0).id.equals(dad.id) ? 0 : 1;
        View row = adapter.getChildView(g, c, false, null, list);

        row.findViewById(R.id.phone_btn).performClick();
        // Item 0 of the dialog the phone button opens is chosen. The started intent dials the
        // dad's number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent dial = Driver.nextStarted(5);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + dad.mobile, dial.getDataString());
        row.findViewById(R.id.message_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent sms = Driver.nextStarted(5);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + dad.mobile, sms.getDataString());

        // Clicking the child row at its flat list position opens the dad's profile.
        list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
        Intent person = Driver.nextStarted(5);
        assertEquals(UserProfileActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(dad.id, person.getStringExtra("com.brinotro.xdddev.yuan.String"));
    }

    static int group(ContactsExpandableAdapter adapter, String label) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Groups without a label are skipped, and labels are compared as strings.
            if (adapter.getGroup(i).label != null && label.equals(adapter.getGroup(i).label.toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void forumTabCreateOpenEditMembersAndDelete() throws Exception {
        masterWithClass();
        // HomeActivity opened at tab 2 shows the forum list, which starts empty.
        Activity home = open(intent(HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, 2));
        until(() -> home.findViewById(R.id.no_forum_toast).getVisibility() == View.VISIBLE);

        // create: Done stays off without a name; a description and the whole class as members
        home.findViewById(R.id.forum_add).performClick();
        Activity create = next();
        View done = create.findViewById(R.id.common_title_right_clickable);
        // Done is enabled only once the name has text.
        assertFalse(done.isEnabled());
        EditText name = (EditText) create.findViewById(R.id.forum_name).findViewById(R.id.setting_edit_value);
        name.setText("家长论坛");
        assertTrue(done.isEnabled());
        // The description is typed on a multiline editor screen and comes back to the create
        // screen as a result.
        create.findViewById(R.id.forum_desc).performClick();
        Activity editor = next();
        ((EditText) editor.findViewById(R.id.multiline_editor_text)).setText("大家交流");
        editor.findViewById(R.id.common_title_right_clickable).performClick();
        deliver(create, editor);
        create.findViewById(R.id.forum_member_count).performClick();
        Activity members = next();
        ListView rows = (ListView) members.findViewById(R.id.forum_member_add_list);
        // Waits for more than four rows, then ticks the box in the fifth. The forum later counts
        // three members.
        until(() -> rows.getAdapter().getCount() > 4);
        rows.getAdapter().getView(4, null, rows).findViewById(R.id.forum_add_member_check).performClick();
        members.findViewById(R.id.common_title_right_clickable).performClick();
        deliver(create, members);
        done.performClick();
        deliver(home, create);
        ListView forums = (ListView) home.findViewById(R.id.forum_list);
        // Header and footer views are subtracted, so only forum rows are counted.
        until(() -> forums.getAdapter().getCount() - forums.getHeaderViewsCount() - forums.getFooterViewsCount() == 1);
        Forum forum = ForumDao.listAllForums().get(0);
        assertEquals("家长论坛", forum.name);
        assertEquals("大家交流", forum.desc);
        assertEquals(3, forum.memberCount);

        // open it, rename it in its info, see its members
        forums.performItemClick(null, forums.getHeaderViewsCount(), 0);
        // The first forum row sits just after the header views.
        Activity topics = next();
        topics.findViewById(R.id.common_title_right_clickable).performClick();
        Activity info = next();
        ((EditText) info.findViewById(R.id.forum_name).findViewById(R.id.setting_edit_value)).setText("家长群组");
        info.findViewById(R.id.common_title_right_clickable).performClick();
        // Done on the info screen saves the new name and finishes it. The server copy is then read
        // back.
        until(info::isFinishing);
        ForumProtocol.getForum().execute();
        assertEquals("家长群组", ForumDao.getObject(forum.forumId).name);
        topics.findViewById(R.id.common_title_right_clickable).performClick();
        Activity info2 = next();
        info2.findViewById(R.id.forum_member_count).performClick();
        Activity list = next();
        ListView names = (ListView) list.findViewById(R.id.forum_members_list);
        until(() -> names.getAdapter().getCount() == 3);
        // Three members are listed, and the third row is the mom.
        assertEquals("小明妈妈", names.getAdapter().getItem(2));

        // delete it: the topic list passes the result on and the forum list reloads empty
        info2.findViewById(R.id.btn_delete).performClick();
        Driver.idle(10);
        // The delete dialog is confirmed with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        deliver(topics, info2);
        deliver(home, topics);
        until(() -> home.findViewById(R.id.no_forum_toast).getVisibility() == View.VISIBLE);
        assertTrue(ForumDao.listAllForums().isEmpty());
    }

    @Test
    public void aForumNameTheSchoolHasIsRefused() throws Exception {
        masterWithClass();
        // The forum is created on the server first, so the form's identical name should be
        // refused.
        ForumProtocol.createForum("家长论坛", null, null, null).execute();
        Activity create = open(intent(ForumCreateActivity.class));
        ((EditText) create.findViewById(R.id.forum_name).findViewById(R.id.setting_edit_value)).setText("家长论坛");
        create.findViewById(R.id.common_title_right_clickable).performClick();
        until(() -> create.getString(R.string.Forum_Error_Name_Duplicate).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
        // The create screen stays open and no second forum is stored.
        assertEquals(1, ForumDao.listAllForums().size());
    }

    /** Signs in again (20020: the account was already signed in on this device; it is current anyway). */
    static void signIn(String loginName, String password) throws Exception {
        try {
            AccountProtocol.signIn(loginName, password).execute();
        } catch (XddException e) {
            // Any other error code is rethrown.
            if (e.getCode() != 20020) {
                throw e;
            }
        }
    }

    @Test
    public void aMemberTakenOutOfAGroupCanNoLongerSend() throws Exception {
        ClassEntity cls = masterWithClass();
        String master = ProfileDao.getCurrent().id, masterMobile = ProfileDao.getCurrent().mobile;
        User dad = parent(cls, "小明爸爸"), mom = parent(cls, "小明妈妈");
        // The dad signs in first so that he creates the group. It is he who later removes the
        // master.
        signIn(dad.mobile, dad.initialPasswd);
        ChatProtocol group = ChatProtocol.newChat(Arrays.asList(master, mom.id));
        group.execute();
        signIn(masterMobile, "secret1");
        // The master reads the group while still a member, so this phone has it stored before the
        // removal.
        ChatProtocol.getChatDetail(group.getChatId()).execute();
        signIn(dad.mobile, dad.initialPasswd);
        ChatProtocol.deleteChatMember(group.getChatId(), master).execute();
        signIn(masterMobile, "secret1");

        Activity chat = open(intent(ChatEntryActivity.class)
                .putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", false)
                .putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", group.getChatId()));
        until(() -> !chat.findViewById(R.id.chat_entry_send).isEnabled());
        // The send button is disabled, and the last line names the dad as the one who removed the
        // master.
        assertEquals("你已被小明爸爸移出该群聊", lastMessage(chat));
    }

    /** The conversation list, opened from the Contacts tab; its rows once its download is done. */
    static ListView chatList() throws Exception {
        // Tab 1 is the Contacts tab, whose chats button opens the conversation list.
        Activity home = open(intent(HomeActivity.class).putExtra(HomeActivity.EXTRA_TAB, 1));
        home.findViewById(R.id.contacts_chats).performClick();
        Activity list = next();
        until(() -> list.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return (ListView) list.findViewById(R.id.chat_list);
    }

    static String text(ListView rows, int position, int id) {
        // Builds a fresh row view for the position and reads one of its text views.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }

    @Test
    public void conversationListStartsAGroupAndOpensItAgain() throws Exception {
        masterWithClass();
        ListView rows = chatList();
        Activity list = (Activity) rows.getContext();
        // The empty view shows while there are no conversations.
        assertEquals(View.VISIBLE, list.findViewById(R.id.chat_list_empty).getVisibility());
        list.findViewById(R.id.common_title_right_clickable).performClick();
        // After two parents are picked from the class, the next screen started is the new group's
        // chat.
        pick(next(), "大一班", "小明爸爸", "小明妈妈");
        Activity chat = next();
        until(() -> "群聊(3)".equals(title(chat)));
        send(chat, "大家好");
        chat.onBackPressed();
        // Back from the chat returns to the list, which then shows the new group.
        deliver(list, chat);
        until(() -> rows.getAdapter().getCount() == 1);
        assertEquals("群聊(3)", text(rows, 0, R.id.chat_list_item_name));
        rows.performItemClick(null, 0, 0);
        Activity again = next();
        until(() -> ((ListView) again.findViewById(R.id.chat_entry_list)).getAdapter().getCount() == 1);
        assertEquals("大家好", lastMessage(again));
    }

    @Test
    public void aParentTakenOutOfAGroupOpensItFromHisList() throws Exception {
        ClassEntity cls = masterWithClass();
        String masterMobile = ProfileDao.getCurrent().mobile;
        User dad = parent(cls, "小明爸爸"), mom = parent(cls, "小明妈妈");
        ChatProtocol group = ChatProtocol.newChat(Arrays.asList(dad.id, mom.id));
        group.execute();
        // The master's message leaves one unread entry for the dad.
        ChatProtocol.sendChatEntry(group.getChatId(), "大家好").execute();
        signIn(dad.mobile, dad.initialPasswd);
        ListView rows = chatList();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("1", text(rows, 0, R.id.chat_list_item_unread));

        signIn(masterMobile, "secret1");
        // The dad's list still shows the group after the master removes him.
        ChatProtocol.deleteChatMember(group.getChatId(), dad.id).execute();
        signIn(dad.mobile, dad.initialPasswd);
        ListView again = chatList();
        assertEquals(1, again.getAdapter().getCount());
        again.performItemClick(null, 0, 0);
        Activity chat = next();
        until(() -> !chat.findViewById(R.id.chat_entry_send).isEnabled());
        // The removal message names 园长, the master who removed him.
        assertEquals("你已被园长移出该群聊", lastMessage(chat));
    }
}

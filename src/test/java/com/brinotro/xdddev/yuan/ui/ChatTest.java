package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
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
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.ChatDao;
import com.brinotro.xdddev.yuan.dao.ChatEntryDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.ChatProtocol;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.ui.activity.ChatEntryActivity;
import com.brinotro.xdddev.yuan.ui.activity.SettingChatActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserProfileActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ChatWithAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Conversations, their settings and the school's chat switches, for the master of a new kindergarten. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends WithBackend {

    private static long mobile = 13800001000L;

    /** A signed-in master with a class "大一班" whose student 小明 has a dad and a mom. */
    static ClassEntity masterWithClass() throws Exception {
        Driver.register(backend, String.valueOf(mobile++), "secret1");
        ProfileProtocol.getFetchProtocol().execute();
        SchoolProtocol.getFetchProtocol().execute();
        ClassProtocol.getClassCreateProtocol("大一", null).execute();
        ClassEntity cls = ClassDao.getSchoolClasses(true).get(0);
        StudentProtocol.getCreateProtocol("小明", String.valueOf(mobile++), cls.id).execute();
        ClassProtocol.getParentListProtocol(cls.id).execute();
        return cls;
    }

    static User parent(ClassEntity cls, String name) {
        for (User u : ClassDao.getClassByIdWithParent(cls.id).parents) {
            if (name.equals(u.getFullName())) {
                return u;
            }
        }
        throw new AssertionError("no parent " + name);
    }

    static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("com.brinotro.xdddev.yuan.title", "通讯录");
    }

    static void until(Activity a, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Driver.idle(100);
        }
        assertTrue(done.call());
    }

    /** Waits for the child to finish and hands its result to the parent. */
    static void deliver(Activity parent, Activity child) throws Exception {
        until(child, child::isFinishing);
        shadowOf(parent).receiveResult(new Intent(parent, child.getClass()), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        Driver.idle(10);
    }

    static void send(Activity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.chat_entry_input)).setText(text);
        chat.findViewById(R.id.chat_entry_send).performClick();
        until(chat, () -> ((EditText) chat.findViewById(R.id.chat_entry_input)).getText().length() == 0);
    }

    static String lastMessage(Activity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chat_entry_list);
        int n = list.getAdapter().getCount();
        View row = list.getAdapter().getView(n - 1, null, list);
        return ((TextView) row.findViewById(R.id.chat_entry_item_text)).getText().toString();
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.widget_title_middle)).getText().toString();
    }

    /** Clicks the member-grid cell showing this mark or name. */
    static boolean clickCell(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                && (v.getId() == R.id.widget_member_mark || v.getId() == R.id.widget_member_name)) {
            View cell = v;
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
        return false;
    }

    /** In the contact picker: opens the row with this name, then ticks the person with that name and confirms. */
    static void pick(Activity with, String group, String person) throws Exception {
        ListView list = (ListView) with.findViewById(R.id.lv_contact_list);
        until(with, () -> row(list, group) >= 0);
        list.performItemClick(null, row(list, group), 0);
        until(with, () -> row(list, person) >= 0);
        list.performItemClick(null, row(list, person), 0);
        with.findViewById(R.id.btn_sure).performClick();
    }

    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ChatWithAdapter.ChatWithData) list.getAdapter().getItem(i)).userName)) {
                return i;
            }
        }
        return -1;
    }

    static void confirm() {
        Driver.alertMessage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Driver.idle(10);
    }

    @Test
    public void chatWithOnePersonThenAGroupOfTwo() throws Exception {
        ClassEntity cls = masterWithClass();
        User dad = parent(cls, "小明爸爸");

        // the person screen starts a one-to-one chat; a message goes to the server and is read back
        Activity profile = Driver.launch(intent(UserProfileActivity.class).putExtra("com.brinotro.xdddev.yuan.String", dad.id));
        profile.findViewById(R.id.user_profile_actions).performClick();
        Activity chat = Driver.follow();
        assertEquals("小明爸爸", title(chat));
        send(chat, "你好");
        String chatId = ChatDao.getChatByUserId(dad.id).id;
        ChatEntryDao.deleteChatEntryByChatId(chatId);
        Activity again = Driver.launch(new Intent(chat.getIntent()));
        until(again, () -> ((ListView) again.findViewById(R.id.chat_entry_list)).getAdapter().getCount() == 1);
        assertEquals("你好", lastMessage(again));

        // with a second person (from the class) the chat becomes a group of three
        again.findViewById(R.id.common_title_right_clickable).performClick();
        Activity settings = Driver.follow();
        until(settings, () -> clickCell(settings.findViewById(R.id.rl_members), "+"));
        Activity with = Driver.follow();
        pick(with, "大一班", "小明妈妈");
        deliver(settings, with);
        assertEquals(1, ChatDao.getChatByID(chatId).type);
        settings.onBackPressed();
        deliver(again, settings);
        until(again, () -> "群聊(3)".equals(title(again)));
        send(again, "大家好");
        assertEquals("大家好", lastMessage(again));
    }

    @Test
    public void groupSettingsRenameRemoveAddDeleteAndClearARecord() throws Exception {
        ClassEntity cls = masterWithClass();
        User dad = parent(cls, "小明爸爸"), mom = parent(cls, "小明妈妈");
        ChatProtocol created = ChatProtocol.newChat(Arrays.asList(dad.id, mom.id));
        created.execute();
        Intent open = intent(ChatEntryActivity.class)
                .putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", false)
                .putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", created.getChatId());
        Activity chat = Driver.launch(open);

        // the owner removes the dad, adds him back and renames the group
        chat.findViewById(R.id.common_title_right_clickable).performClick();
        Activity settings = Driver.follow();
        until(settings, () -> clickCell(settings.findViewById(R.id.rl_members), "−"));
        assertTrue(clickCell(settings.findViewById(R.id.rl_members), "小明爸爸"));
        until(settings, () -> ChatDao.getChatByID(created.getChatId()).members.size() == 2);
        assertTrue(clickCell(settings.findViewById(R.id.rl_members), "+"));
        Activity with = Driver.follow();
        pick(with, "大一班", "小明爸爸");
        until(with, with::isFinishing);
        ((EditText) settings.findViewById(R.id.settings_chat_name).findViewById(R.id.setting_edit_value)).setText("家长群");
        settings.onBackPressed();
        until(settings, settings::isFinishing);
        ChatProtocol.getChatDetail(created.getChatId()).execute();
        assertEquals("家长群", ChatDao.getChatByID(created.getChatId()).name);
        assertEquals(3, ChatDao.getChatByID(created.getChatId()).members.size());

        // deleting the group closes the conversation
        chat.findViewById(R.id.common_title_right_clickable).performClick();
        Activity settings2 = Driver.follow();
        until(settings2, () -> settings2.findViewById(R.id.btn_delete_chat).getVisibility() == View.VISIBLE);
        settings2.findViewById(R.id.btn_delete_chat).performClick();
        confirm();
        deliver(chat, settings2);
        assertTrue(chat.isFinishing());
        assertNull(ChatDao.getChatByID(created.getChatId()));

        // clearing a one-to-one record leaves nothing to read back
        ChatProtocol single = ChatProtocol.getSingleChat(dad.id);
        single.execute();
        ChatProtocol.sendChatEntry(single.getChatId(), "你好").execute();
        Activity one = Driver.launch(intent(ChatEntryActivity.class)
                .putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true)
                .putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", dad.id));
        one.findViewById(R.id.common_title_right_clickable).performClick();
        Activity settings3 = Driver.follow();
        until(settings3, () -> "清空聊天记录".equals(((TextView) settings3.findViewById(R.id.btn_delete_chat)).getText().toString()));
        settings3.findViewById(R.id.btn_delete_chat).performClick();
        confirm();
        deliver(one, settings3);
        assertTrue(one.isFinishing());
        ChatProtocol.getChatEntries(single.getChatId()).execute();
        assertTrue(ChatEntryDao.getChatEntriesByChatId(single.getChatId()).isEmpty());
    }

    @Test
    public void schoolChatSwitchIsStoredOnLeaving() throws Exception {
        masterWithClass();
        Activity s = Driver.launch(intent(SettingChatActivity.class));
        CheckBox teacher = (CheckBox) s.findViewById(R.id.settings_chat_teacher).findViewById(R.id.setting_check_button);
        until(s, teacher::isChecked);
        teacher.setChecked(false);
        s.onBackPressed();
        until(s, s::isFinishing);
        ChatProtocol settings = ChatProtocol.getSettings();
        settings.execute();
        assertEquals(0, settings.getChatTeacherFlag());
        assertEquals(1, settings.getChatMasterFlag());
        assertEquals(0, ProfileDao.getCurrent().chatT);
    }
}

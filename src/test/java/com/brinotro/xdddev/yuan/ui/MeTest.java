/*
 * Exercises the personal screens of the app under Robolectric, against the backend that
 * WithBackend provides. The screens covered are the Me tab, settings and notification switches,
 * profile editing, renaming, the security centre, password reset and the stored-account list. Each
 * test starts with master(), which registers a kindergarten under the next mobile number and
 * fetches its profile. Small helpers wrap Driver: open launches a screen with a title extra, click
 * clicks and then idles, and waitFor, toast and me poll or read results. Each outcome is checked
 * in the views and also in the user's fields as the backend stub stores them, read through MeApi.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.brinotro.xdddev.yuan.entity.Area;
import com.brinotro.xdddev.yuan.views.DatePicker;
import java.util.Calendar;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.ui.activity.AccountManageActivity;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.PhotoViewActivity;
import com.brinotro.xdddev.yuan.ui.activity.ProfileEditActivity;
import com.brinotro.xdddev.yuan.ui.activity.SecurityActivity;
import com.brinotro.xdddev.yuan.ui.activity.SecuritySelectActivity;
import com.brinotro.xdddev.yuan.ui.activity.SettingActivity;
import com.brinotro.xdddev.yuan.ui.activity.SignInActivity;
import com.brinotro.xdddev.yuan.ui.activity.SingleEditorActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.yuan.ui.widget.LabelView;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.ui.activity.WebViewActivity;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import xddstub.MeApi;

/** The personal side: settings and notifications, rename, security centre, forgotten password, accounts. */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends WithBackend {

    /**
     * Next mobile number to register, kept as a long so it can be incremented. The first master()
     * call in a run uses 13800001300 and the next uses 13800001301. This range is separate from
     * the 13800001200 counter in NotesTest.
     */
    private static long mobile = 13800001300L;

    /** Registers a kindergarten; its master is signed in with "secret1". Returns the mobile. */
    static String master() throws Exception {
        String m = String.valueOf(mobile++);
        Driver.register(backend, m, "secret1");
        // Fetches the signed-in profile through the app's own protocol right after registering, so
        // every test begins with the profile already fetched.
        ProfileProtocol.getFetchProtocol().execute();
        return m;
    }

    /**
     * Every screen opened this way carries the title extra "我"; the Activity returned is whatever
     * Driver.launch returns.
     */
    static Activity open(Class<?> cls) {
        return Driver.launch(new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("com.brinotro.xdddev.yuan.title", "我"));
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    static void click(View v) {
        // After the click, Driver idles for 10 so that work posted by the click runs before the
        // caller asserts.
        v.performClick();
        Driver.idle(10);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses a limit of 10, for results that arrive only after a backend round trip.
        Driver.until(10, condition);
    }

    static String toast() throws Exception {
        // Any toast satisfies this wait, so callers reset ShadowToast beforehand; otherwise an
        // older toast would be returned at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static String me(String key) {
        // Reads one field of the current user straight from the backend stub rather than from the
        // app's local store, so assertions see what the app actually sent.
        return MeApi.field(backend, AccountDao.getCurrentUserId(), key);
    }

    /** The Me tab of a freshly opened home screen, with its rows. */
    static LinearLayout meTab(ActivityController<HomeActivity> home)
            throws Exception {
        // The Me tab is the fragment tagged "tab4". Waiting for a non-empty user name ensures the
        // profile is bound before the caller counts the rows.
        final View tab = home.get().getSupportFragmentManager().findFragmentByTag("tab4").getView();
        waitFor(() -> ((TextView) tab.findViewById(R.id.cover_user_name)).length() > 0);
        return (LinearLayout) tab.findViewById(R.id.cover_menu_container);
    }

    /**
     * A master sees five rows and a teacher six. Row 0 is the service entry: its badge shows the
     * count of 3 seeded in DictionaryDao, and it opens the timeline for AccountDao.secretaryId.
     * Row 3 opens the current user's favourites timeline with Int 12.
     */
    @Test
    public void meTabShowsNameAndRowsByRoleClearsTheServiceBadgeAndOpensFavourites() throws Exception {
        master();
        SchoolProtocol.getCreateStaffProtocol(1, "李老师").execute();
        DictionaryDao.setServiceNoteCount(3);
        ActivityController<HomeActivity> home = Robolectric
                .buildActivity(HomeActivity.class, new Intent().putExtra(HomeActivity.EXTRA_TAB, 4)).setup();
        LinearLayout rows = meTab(home);
        assertEquals("园长", ((TextView) home.get().findViewById(R.id.cover_user_name)).getText().toString());
        assertEquals(5, rows.getChildCount());
        LabelView service = (LabelView) rows.getChildAt(0);
        assertEquals("3", service.coverSecretaryUnread.getText().toString());
        click(service);
        Intent timeline = Driver.nextStarted(1);
        assertEquals(AccountDao.secretaryId, timeline.getStringExtra("com.brinotro.xdddev.yuan.String"));
        // The badge is checked again only after the home screen has paused and resumed. Because
        // the service timeline was opened, the badge is expected to be hidden.
        home.pause().resume();
        assertEquals(View.GONE, service.coverSecretaryUnread.getVisibility());

        click(rows.getChildAt(3));
        Intent favourites = Driver.nextStarted(1);
        assertEquals(UserTimelineActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals(12, favourites.getIntExtra("com.brinotro.xdddev.yuan.Int", 0));
        assertEquals(AccountDao.getCurrentUserId(), favourites.getStringExtra("com.brinotro.xdddev.yuan.String"));

        User teacher = null;
        // Finds the staff member created above by name. The loop keeps the last match, so teacher
        // stays null if no staff member has that name.
        for (User u : UserDao.getStaffList(AccountDao.getCurrentSchoolId())) {
            teacher = "李老师".equals(u.name) ? u : teacher;
        }
        // Signs in as the teacher with the initial password the backend assigned. A new home
        // screen is then built so the rows reflect the teacher's role.
        AccountProtocol.signIn(teacher.doudouNo, teacher.initialPasswd).execute();
        rows = meTab(Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.EXTRA_TAB, 4)).setup());
        assertEquals(6, rows.getChildCount()); // a teacher also sees "my credits"
    }

    /**
     * Walks the real avatar flow from the Me tab: avatar, icon row, add button, chooser dialog,
     * gallery result and crop confirm. It then goes back and long-presses the avatar, which must
     * open the stored icon.
     */
    @Test
    public void anAvatarChangedFromTheMeTabOpensOnALongPress() throws Exception {
        master();
        // Registers ImagesTest's MediaStore provider under the authority "media" and adds a 400 by
        // 300 red JPEG, so the gallery step has a real Uri to hand back.
        Robolectric.buildContentProvider(ImagesTest.MediaStoreProvider.class).create("media");
        android.net.Uri picked = ImagesTest.addToGallery(ImagesTest.jpeg("me.jpg", 400, 300, android.graphics.Color.RED), "1", "相机", 1);
        Activity home = Driver.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.EXTRA_TAB, 4));
        final View tab = ((HomeActivity) home).getSupportFragmentManager().findFragmentByTag("tab4").getView();
        waitFor(() -> ((TextView) tab.findViewById(R.id.cover_user_name)).length() > 0);
        // Me → avatar → 头像 → add → gallery → crop, then Back to the Me tab
        Driver.tap(tab.findViewById(R.id.cover_user_photo));
        Driver.tap(Driver.followOver().findViewById(R.id.settings_click_icon));
        Driver.tap(Driver.followOver().findViewById(R.id.common_title_right_clickable));
        Activity chooser = Driver.followOver();
        // Item 1 of the chooser dialog starts an activity for result. That started Intent is then
        // answered with RESULT_OK and the gallery Uri, as a picker would answer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(chooser).receiveResult(Driver.nextStarted(10), Activity.RESULT_OK, new Intent().setData(picked));
        Activity crop = Driver.followOver();
        Driver.tap(crop.findViewById(R.id.common_title_right_clickable));
        // The crop screen must have finished before the Back presses, so that they act on the
        // screens beneath it.
        waitFor(crop::isFinishing);
        Driver.back();
        // The chooser gets a longer limit of 30 to finish. The following Back presses unwind the
        // remaining screens to the Me tab, and the idle of 500 lets the tab rebind.
        Driver.until(30, chooser::isFinishing);
        for (int i = 0; i < 3; i++) {
            Driver.back();
        }
        Driver.idle(500);
        Driver.longPress(tab.findViewById(R.id.cover_user_photo));
        Intent viewer = Driver.nextStarted(1);
        assertNotNull("the long press opened nothing", viewer);
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer must receive exactly the icon the backend now stores, which proves the
        // cropped image was uploaded and the tab shows it.
        assertEquals(me("icon"), viewer.getStringExtra("com.brinotro.xdddev.yuan.String"));
    }

    @Test
    public void settingsSaveNotificationsOnLeavingCleanTheCacheOpenAboutAndFindNoUpdate() throws Exception {
        master();
        Activity settings = open(SettingActivity.class);
        // Only the prefix is checked: the version "1.0" followed by a line break.
        assertTrue(((TextView) settings.findViewById(R.id.setting_version_info)).getText().toString().startsWith("当前版本：1.0\n"));
        click(settings, R.id.settings_label_push_setting);
        final Activity notify = Driver.follow();
        CheckBox comment = (CheckBox) notify.findViewById(R.id.settings_notif_comment).findViewById(R.id.setting_chkbox_value_push);
        waitFor(comment::isChecked); // as stored, once the profile is fetched
        // Comment notifications are switched off and the sound switch is toggled, and pressing
        // Back is what sends the change. The backend then holds notificationComment "0" while
        // notificationChat keeps "2", and the sound setting is read back from DictionaryDao.
        comment.performClick();
        ((CheckBox) notify.findViewById(R.id.settings_notify_tune).findViewById(R.id.setting_chkbox_value_push)).performClick();
        notify.onBackPressed();
        waitFor(notify::isFinishing);
        assertEquals("0", me("notificationComment"));
        assertEquals("2", me("notificationChat"));
        assertFalse(DictionaryDao.getNotifySoundEnabled());

        // Places an empty file in the image cache directory, creating the directory if needed.
        // createNewFile returns false when the file already exists, which fails the assertion.
        File cached = new File(DownloadedImageManager.getInstance().getCacheDirectory(), "old.jpg");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        click(settings, R.id.settings_label_clear_cache);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.clean_cache_popup).getVisibility());
        ((CheckBox) settings.findViewById(R.id.clean_cache_checkbox_image)).setChecked(true);
        click(settings, R.id.clean_cache_button_clean);
        waitFor(() -> !cached.exists());

        click(settings, R.id.settings_label_about);
        Activity about = Driver.follow();
        assertTrue(about instanceof WebViewActivity);
        // About opens a WebViewActivity, and its page is checked through the shadow's last loaded
        // URL: the backend base URL plus web/about.
        assertEquals(backend.url() + "web/about", shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Clears earlier toasts so that toast() waits for the update check's own message.
        ShadowToast.reset();
        click(settings, R.id.settings_label_update);
        assertEquals("已是最新版本", toast());
    }

    /** Picks the row with this text in the list dialog on screen. */
    static void pickItem(String text) {
        // Matches Area items by their name and any other item by String.valueOf. It clicks each
        // matching row; if nothing matches, nothing is clicked, but it still idles.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Object item = items.getItem(i);
            if (text.equals(item instanceof Area
                    ? ((Area) item).name : String.valueOf(item))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        Driver.idle(10);
    }

    /** Sets the picker on screen to this (solar) date and confirms it. */
    static void pickDate(int year, int month, int day) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).init(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle(600);
    }

    /**
     * Edits gender, birthday (switched to lunar), description, location and homepage URL, then
     * saves. An invalid URL must raise url_invalid and send nothing, which shows as desc still
     * being null on the backend. The valid save must store gender "1", lunar "1", the text, the
     * URL and area 440300 for the chosen province and city.
     */
    @Test
    public void editedProfileIsSavedAndAnInvalidUrlIsNotSent() throws Exception {
        master();
        final Activity edit = open(ProfileEditActivity.class);
        final View birthday = edit.findViewById(R.id.settings_edit_birthday);
        waitFor(() -> ((TextView) edit.findViewById(R.id.settings_text_doudou_number)
                .findViewById(R.id.setting_text_value)).length() > 0);

        click(edit, R.id.settings_text_gender);
        // The second entry of the gender items array, which the backend later stores as gender
        // "1".
        pickItem(edit.getResources().getStringArray(R.array.setting_gender_items)[1]);
        click(birthday.findViewById(R.id.setting_text_value));
        pickDate(2016, 5, 1);
        // The stub between the two picks switches the birthday to lunar, so the second pick is the
        // one that is stored.
        click(birthday.findViewById(R.id.bithday_stub));
        click(birthday.findViewById(R.id.setting_text_value));
        pickDate(2015, 1, 19); // the lunar picker opens on 正月初一 2015, stored as solar 2015-02-19

        click(edit, R.id.settings_edit_information);
        Activity desc = Driver.follow();
        Driver.type(desc, R.id.multiline_editor_text, "爱孩子的园长");
        click(desc, R.id.common_title_right_clickable);
        // Robolectric does not deliver activity results by itself, so the editor's pending request
        // is answered by hand with the description screen's result code and Intent.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
                shadowOf(desc).getResultCode(), shadowOf(desc).getResultIntent());

        click(edit.findViewById(R.id.settings_edit_location).findViewById(R.id.setting_text_value));
        // The province is picked first and then the city, in the order the dialogs appear.
        pickItem("广东省");
        pickItem("深圳市");

        EditText url = (EditText) edit.findViewById(R.id.settings_edit_person_url)
                .findViewById(R.id.setting_edit_value);
        url.setText("not a url");
        click(edit, R.id.common_title_right_clickable);
        assertEquals(edit.getString(R.string.url_invalid), Driver.alertMessage());
        Driver.dismissAlert();
        // Idles after dismissing the alert so that any request the invalid save had started would
        // land before desc is read.
        Driver.idle(500);
        assertEquals(null, me("desc"));

        url.setText("http://www.example.com");
        click(edit, R.id.common_title_right_clickable);
        waitFor(edit::isFinishing);
        assertEquals("1", me("gender"));
        assertEquals("1", me("lunar"));
        assertEquals("爱孩子的园长", me("desc"));
        assertEquals("http://www.example.com", me("url"));
        assertEquals("440300", me("area"));
        Calendar born = Calendar.getInstance();
        // birthDay comes back as epoch milliseconds and is read in the default time zone.
        // Calendar.MONTH counts from 0, hence the +1, so February prints as 2.
        born.setTimeInMillis(Long.parseLong(me("birthDay")));
        assertEquals("2015-2-19", born.get(Calendar.YEAR) + "-" + (born.get(Calendar.MONTH) + 1)
                + "-" + born.get(Calendar.DAY_OF_MONTH));

        // the screen rebuilt (turned) and saved keeps the description
        ActivityController<ProfileEditActivity> again = Robolectric.buildActivity(ProfileEditActivity.class,
                edit.getIntent()).setup();
        waitFor(() -> ((TextView) again.get().findViewById(R.id.settings_text_doudou_number)
                .findViewById(R.id.setting_text_value)).length() > 0);
        // recreate() rebuilds the activity as a configuration change would. Saving afterwards must
        // still send the description loaded from the server.
        again.recreate();
        click(again.get(), R.id.common_title_right_clickable);
        waitFor(again.get()::isFinishing);
        assertEquals("爱孩子的园长", me("desc"));
    }

    /**
     * A name of blanks keeps the save button disabled. A real name is then stored on the backend
     * and in the local profile, and the editor finishes with RESULT_OK and a true boolean under
     * the String key.
     */
    @Test
    public void renameFromTheProfileEditorIsStoredAndAnEmptyNameCannotBeSaved() throws Exception {
        master();
        Activity editor = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SingleEditorActivity.class)
                .putExtra("com.brinotro.xdddev.yuan.String", AccountDao.getCurrentUserId())
                .putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text", "修改姓名")
                .putExtra("com.xdddev.yuan.from.profile.edit", true));
        Driver.type(editor, R.id.modified_name, "  ");
        assertFalse(editor.findViewById(R.id.common_title_right_clickable).isEnabled());
        Driver.type(editor, R.id.modified_name, "王园长");
        click(editor, R.id.common_title_right_clickable);
        waitFor(editor::isFinishing);
        assertEquals("王园长", me("name"));
        assertEquals("王园长", ProfileDao.getCurrent().name);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("com.brinotro.xdddev.yuan.String", false));
    }

    /**
     * Binds a new mobile with the code the backend stub recorded for it. It then tries a wrong old
     * password, which gives an alert, and the right one, which gives a toast. Finally it shows the
     * old password is rejected and only the new one signs in.
     */
    @Test
    public void securityCentreBindsAMobileWithItsCodeAndChangesThePassword() throws Exception {
        master();
        Activity security = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SecurityActivity.class)
                .putExtra("com.brinotro.xdddev.yuan.Type", 6));
        Driver.type(security, R.id.security_mobile, "13900001301");
        click(security, R.id.security_get_code);
        // lastVcode stays null until the app has asked the backend to send a code, so the test
        // waits before typing it.
        waitFor(() -> backend.lastVcode("13900001301") != null);
        Driver.type(security, R.id.security_code, backend.lastVcode("13900001301"));
        click(security, R.id.security_bind);
        // Three separate waits are used, because the backend field, the local profile and the
        // success toast may each land at a different time.
        waitFor(() -> "13900001301".equals(me("mobile")));
        waitFor(() -> "13900001301".equals(ProfileDao.getCurrent().mobile));
        waitFor(() -> security.getString(R.string.security_bind_success).equals(ShadowToast.getTextOfLatestToast()));

        Driver.type(security, R.id.security_old_password, "wrong1");
        Driver.type(security, R.id.security_new_password, "newpass");
        Driver.type(security, R.id.security_new_password2, "newpass");
        click(security, R.id.security_change_password);
        assertEquals(security.getString(R.string.security_wrong_password), Driver.alertMessage());
        Driver.dismissAlert();
        Driver.type(security, R.id.security_old_password, "secret1");
        ShadowToast.reset();
        click(security, R.id.security_change_password);
        assertEquals(security.getString(R.string.security_password_changed), toast());

        AccountProtocol.signOut().execute();
        Activity signIn = open(SignInActivity.class);
        Driver.type(signIn, R.id.login_name, "13900001301");
        Driver.type(signIn, R.id.edit_passwd, "secret1");
        click(signIn, R.id.btn_submit);
        // The UI sign-in with the old password must show the authorization-failed alert, formatted
        // with the mobile.
        assertEquals(signIn.getString(R.string.signin_authorization_failed_format, "13900001301"), Driver.alertMessage());
        Driver.dismissAlert();
        AccountProtocol.signIn("13900001301", "newpass").execute();
        assertNotNull(AccountDao.getCurrent().token);
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeSentToTheRegisteredMobile() throws Exception {
        String login = master();
        AccountProtocol.signOut().execute();
        Activity signIn = open(SignInActivity.class);
        click(signIn, R.id.reset_password);
        Activity select = Driver.follow();
        assertTrue(select instanceof SecuritySelectActivity);

        // A number with no account must be rejected with a toast before any code is sent.
        Driver.type(select, R.id.security_select_mobile, "13900009999");
        click(select, R.id.security_select_get_code);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());

        Driver.type(select, R.id.security_select_mobile, login);
        click(select, R.id.security_select_get_code);
        waitFor(() -> backend.lastVcode(login) != null);
        Driver.type(select, R.id.security_select_code, backend.lastVcode(login));
        Driver.type(select, R.id.security_select_password, "again22");
        click(select, R.id.security_select_submit);
        // A successful reset signs the user in and starts HomeActivity, and the profile's mobile
        // is the login it was reset for.
        assertEquals(HomeActivity.class.getName(), Driver.nextStarted(10).getComponent().getClassName());
        assertEquals(login, ProfileDao.getCurrent().mobile);

        AccountProtocol.signOut().execute();
        AccountProtocol.signIn(login, "again22").execute();
        assertNotNull(AccountDao.getCurrent().token);
    }

    /**
     * Two master() calls leave two stored accounts, with the second one signed in. Clicking row 0
     * switches to the first account and starts HomeActivity. Long-pressing row 1 and confirming
     * removes the second account while the first stays current.
     */
    @Test
    public void twoStoredAccountsSwitchAndRemoveOne() throws Exception {
        master();
        String first = AccountDao.getCurrentUserId();
        master();
        String second = AccountDao.getCurrentUserId();
        Activity accounts = open(AccountManageActivity.class);
        ListView list = (ListView) accounts.findViewById(R.id.account_manage_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(HomeActivity.class.getName(), Driver.nextStarted(1).getComponent().getClassName());
        assertEquals(first, AccountDao.getCurrentUserId());

        accounts = open(AccountManageActivity.class);
        list = (ListView) accounts.findViewById(R.id.account_manage_list);
        // The long-click listener is called directly with position 1; the confirm dialog's
        // positive button then carries out the removal.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Driver.idle(10);
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle(10);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, AccountDao.getAccountByUserId(second));
        assertEquals(first, AccountDao.getCurrentUserId());
    }
}

/*
 * Drives the home screen under Robolectric against the backend that WithBackend provides, and
 * checks where each of its entries leads. Each test first sets up an account and fetches its
 * profile, then launches HomeActivity. classesPage opens a classes page by tapping the tab and
 * picking a row of the menu that tap shows, and Driver.follow hands back the screen that was
 * started. The master test walks the class list, a class timeline, the archived classes and the
 * class kinds. The teacher test publishes two notes and checks them on the server. The
 * first-sign-in test runs the scan-and-import path into the contacts tab.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.TimelineProtocol;
import com.brinotro.xdddev.yuan.ui.activity.ArchivedClass;
import com.brinotro.xdddev.yuan.ui.activity.CameraActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassListActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassViewShareActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassificationActivity;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.PublishActivity;
import com.brinotro.xdddev.yuan.ui.activity.ScanCodeCaptureActivity;
import com.brinotro.xdddev.yuan.ui.activity.ScanFinishConfirmActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ContactsExpandableAdapter;
import com.brinotro.xdddev.yuan.ui.fragment.ContactsFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ways in from the home screen: the classes pages, the first sign-in's import, every publish entry. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends WithBackend {

    /**
     * A null flag gives a plain launch; otherwise the named boolean extra is set to true, as the
     * first-sign-in test does with its own key.
     */
    private static Activity home(String flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        return Driver.launch(flag == null ? intent : intent.putExtra(flag, true));
    }

    /** Taps 班级 in the tab bar, then the page's entry in the menu it shows; follows the started screen. */
    private static Activity classesPage(Activity home, int entry) {
        home.findViewById(R.id.home_tab_classes).performClick();
        // The menu is read as the latest dialog, so this must come straight after the tab click.
        // Row 0 leads to ClassListActivity and row 1 to ClassificationActivity, as the tests
        // assert.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        return Driver.follow();
    }

    @Test
    public void masterReachesTheClassListAndTheClassKinds() throws Exception {
        ClassesTest.master();
        // The profile fetch loads the master account before any class is made or any screen opens.
        ProfileProtocol.getFetchProtocol().execute();
        ClassEntity one = ClassesTest.newClass("大一");
        ClassesTest.newClass("大二");
        Activity home = home(null);

        Activity classes = classesPage(home, 0);
        assertEquals(ClassListActivity.class, classes.getClass());
        TextView school = (TextView) classes.findViewById(R.id.tv_school_item);
        // The school name arrives in the background, so it is polled with Driver.until. The header
        // must then count the two classes made above.
        Driver.until(10, () -> "阳光幼儿园".equals(school.getText().toString()));
        assertEquals("共2个班级", ((TextView) classes.findViewById(R.id.class_list_header)).getText().toString());
        ClassesTest.tapRow((ListView) classes.findViewById(R.id.classes_list), "大一班");
        Activity timeline = Driver.follow();
        assertEquals(UserTimelineActivity.class, timeline.getClass());
        // The timeline is opened for the tapped class's own user id, which travels in the String
        // extra.
        assertEquals(one.userId, timeline.getIntent().getStringExtra("com.brinotro.xdddev.yuan.String"));
        assertEquals("发布", ((TextView) timeline.findViewById(R.id.common_title_right_clickable)).getText().toString());
        // The archived-classes entry is present for the master; the teacher test asserts that it
        // is hidden.
        classes.findViewById(R.id.archived_class).performClick();
        Activity archived = Driver.follow();
        assertEquals(ArchivedClass.class, archived.getClass());

        Activity kinds = classesPage(home, 1);
        assertEquals(ClassificationActivity.class, kinds.getClass());
        ListView list = (ListView) kinds.findViewById(R.id.classes_list_listView);
        // The kinds list fills asynchronously. It must reach three rows before populateItems lays
        // out its children, or getChildAt(0) would have nothing to click.
        Driver.until(10, () -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        Activity shares = Driver.follow();
        assertEquals(ClassViewShareActivity.class, shares.getClass());
        ExpandableListView groups = (ExpandableListView) shares.findViewById(R.id.class_contacts);
        // The shares screen of the first kind loads its contact groups in the background, and two
        // groups are expected.
        Driver.until(10, () -> groups.getExpandableListAdapter().getGroupCount() == 2);
    }

    @Test
    public void teacherPublishesARecipeAndAChildRearingNoteFromTheClassTimeline() throws Exception {
        ClassEntity cls = PublishTest.teacher();
        Activity classes = classesPage(home(null), 0);
        // For a teacher, the class list does not show the archived-classes entry.
        assertFalse(ClassesTest.visible(classes, R.id.archived_class));
        ClassesTest.tapRow((ListView) classes.findViewById(R.id.classes_list), "大一班");
        Activity timeline = Driver.follow();
        for (String entry : new String[]{"食谱", "育儿"}) {
            // Each pass opens the timeline's publish menu, which must hold eight rows. Row 2 is
            // picked for 食谱 and row 4 for 育儿, and the note text is the entry name itself.
            timeline.findViewById(R.id.common_title_right_clickable).performClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(8, menu.getListView().getAdapter().getCount());
            shadowOf(menu).clickOnItem(entry.equals("食谱") ? 2 : 4);
            Activity editor = Driver.follow();
            assertEquals(PublishActivity.class, editor.getClass());
            Driver.type(editor, R.id.note_edit, entry);
            // The saved note's xrep must equal the class's user id, not the teacher's own id.
            assertEquals(cls.userId, PublishTest.save(editor).xrep);
        }
        // The queued notes are sent only when the publish service runs. The timeline fetch then
        // refills the class's notes store from the server, so the check below reads what the
        // server holds.
        PublishTest.runPublishService();
        new TimelineProtocol(cls.userId, 0, StoreMgr.openUserNotesStore(cls.userId)).execute(); // the class's notes on the server
        Set<Integer> sent = new HashSet<Integer>();
        // A combined id has a prefix before its first underscore, and the rest is the note id:
        // "a_42" looks up note 42. The entry values of the notes found must be exactly 10 and 15;
        // the set ignores order.
        for (String id : StoreMgr.openUserNotesStore(cls.userId).getCombinIds()) {
            sent.add(NoteDao.getNoteByID(id.substring(id.indexOf('_') + 1)).entry);
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(10, 15)), sent);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstSignInOffersTheImportAndTheImportShowsTheContacts() throws Exception {
        ClassesTest.master();
        ProfileProtocol.getFetchProtocol().execute();
        // This extra marks the launch as a first sign-in, which brings up the guide popup that is
        // read below.
        home("com.brinotro.xdd.yuan.first.signin");
        Driver.idle(10);
        // The guide is a popup window, reached through the application's shadow. Its third button
        // must start the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.guide_button3).performClick();
        Intent scanIntent = Driver.nextStarted(1);
        assertEquals(ScanCodeCaptureActivity.class.getName(), scanIntent.getComponent().getClassName());
        // The scanner must not carry the mark for being opened from the manage fragment.
        assertFalse(scanIntent.hasExtra("com.brinotro.xdd.yuan.from.manage.fragment"));
        Activity scan = Driver.launch(scanIntent);
        Intent cameraIntent = Driver.nextStarted(1);
        CameraActivity camera = (CameraActivity) Driver.launch(cameraIntent);
        // The backend's import QR code is handed to the camera as a picture just taken. The
        // camera's result is then passed to the scanner by hand, because Robolectric does not
        // route results between activities.
        camera.onPictureTaken(Driver.qrPicture(backend.studentsApi.importContactsQr()), null);
        shadowOf(scan).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Activity confirm = Driver.follow();
        assertEquals(ScanFinishConfirmActivity.class, confirm.getClass());

        ClassesTest.newClass("大一"); // what the web page imports
        confirm.findViewById(R.id.confirm_signin).performClick();
        FragmentActivity imported = (FragmentActivity) Driver.follow();
        // Confirming opens a screen flagged as a first import. On it the contacts fragment (tab1)
        // must be visible, and the manage fragment (tab0) must be absent or hidden.
        assertTrue(imported.getIntent().getBooleanExtra("com.brinotro.xdd.yuan.first.import", false));
        ContactsFragment contacts = (ContactsFragment) imported.getSupportFragmentManager().findFragmentByTag("tab1");
        assertTrue(contacts.isVisible());
        Fragment manage = imported.getSupportFragmentManager().findFragmentByTag("tab0");
        assertTrue("the Manage page shows under the Contacts page", manage == null || manage.isHidden());
        ExpandableListAdapter groups = ((ExpandableListView) contacts.getView().findViewById(R.id.contacts_list))
                .getExpandableListAdapter();
        // The class made above must show up as the last contact group, labelled 大一班, once the
        // groups finish loading.
        Driver.until(10, () -> groups.getGroupCount() > 0 && "大一班".equals(
                String.valueOf(((ContactsExpandableAdapter.ContactGroup) groups.getGroup(groups.getGroupCount() - 1)).label)));
    }
}

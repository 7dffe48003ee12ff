/*
 * Robolectric tests that drive the note editor against the test backend, from typing a note
 * through saving and publishing it to reading the stored result. Most tests follow the same order:
 * teacher() or ClassesTest.master() builds and signs in a school, the editor is opened with an
 * entry number in the K_TYPE extra, and save() taps the title's right button and returns the
 * stored draft. Then runPublishService() starts the service the app queued and waits until it is
 * done, and newest() reads the note the server sent back. The static helpers are shared by every
 * test here and use ClassesTest, ChatTest, NotesTest and Driver for setup and screen driving.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.ImageEntry;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.services.PublishService;
import com.brinotro.xdddev.yuan.ui.activity.PublishActivity;
import com.brinotro.xdddev.yuan.ui.activity.PublishProgressActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing notes: the editor saves a draft, PublishService uploads and sends it, the queue shows it. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends WithBackend {

    /**
     * Intent extra key that carries the editor's entry number; editor() sets it and each test
     * passes its own value.
     */
    private static final String K_TYPE = "com.brinotro.xdddev.yuan.Type";

    /** A teacher in charge of class "大一" (with students 小明, 小红) and of the other classes, signed in. */
    static ClassEntity teacher(String... otherClasses) throws Exception {
        // The school master creates the classes and students first; the staff member is then given
        // the classes and signs in, so every later call runs as that teacher.
        ClassesTest.master();
        ProfileProtocol.getFetchProtocol().execute();
        ClassEntity cls = ClassesTest.newClass("大一");
        ClassesTest.newStudent(cls, "小明");
        ClassesTest.newStudent(cls, "小红");
        User t = ClassesTest.newStaff(1, "王老师");
        // The list starts with 大一 so that class is always assigned, even when no other class names
        // are passed.
        List<String> classIds = new ArrayList<String>(Collections.singletonList(cls.id));
        for (String name : otherClasses) {
            classIds.add(ClassesTest.newClass(name).id);
        }
        ClassProtocol.AssignClassProtocol(classIds, t.id).execute();
        AccountProtocol.signIn(t.doudouNo, t.initialPasswd).execute();
        // The profile and the teacher's own classes are fetched again after sign-in so the editor
        // sees this account's data and not the master's.
        ProfileProtocol.getFetchProtocol().execute();
        ClassProtocol.getFetchMyClassProtocol().execute();
        return cls;
    }

    static Intent editor(int entry) {
        return new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class)
                .putExtra("com.brinotro.xdddev.yuan.title", "大一班").putExtra(K_TYPE, entry);
    }

    static boolean saveEnabled(Activity a) {
        // The title's right button is the 保存 button; its enabled state shows whether the editor
        // would accept a save.
        return a.findViewById(R.id.common_title_right_clickable).isEnabled();
    }

    /** Taps 保存 and waits until the screen has stored the draft and closed. */
    static Note save(Activity a) throws Exception {
        // Fails at once if the editor would refuse the save, rather than waiting in until() for a
        // finish that cannot happen.
        assertTrue(saveEnabled(a));
        a.findViewById(R.id.common_title_right_clickable).performClick();
        until(a::isFinishing);
        List<Note> drafts = NoteDao.getDrafts();
        // Takes the last draft NoteDao lists; the tests use it as the draft this save just stored.
        return drafts.get(drafts.size() - 1);
    }

    /** Runs the service the app started, as Android would, until no draft is left to send. */
    static void runPublishService() throws Exception {
        // Robolectric only records the service start, so the intent is taken from the shadow
        // application and the service is built and started by hand with it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(PublishService.class, started).create().startCommand(0, 1);
        // The service is done when no note is being published and no draft with error code 0 is
        // left; drafts that failed keep a non-zero code and do not block this wait, so a refused
        // upload still ends it.
        until(() -> PublishService.getPublishingNoteId() == null && pending() == 0);
    }

    static int pending() {
        int n = 0;
        for (Note d : NoteDao.getDrafts()) {
            // A draft counts as still pending only while PublishService reports error 0 for it.
            n += PublishService.getNoteError(d.id) == 0 ? 1 : 0;
        }
        return n;
    }

    static void until(Callable<Boolean> done) throws Exception {
        // Polls done until it returns true, with 30 passed to Driver as the limit.
        Driver.until(30, done);
    }

    /** The newest note of the home list, as stored after the server's reply. */
    static Note newest() {
        String combinId = StoreMgr.openHomeStore().getCombinIds().get(0);
        // Keeps the part after the first underscore as the note id; with no underscore, indexOf
        // gives -1, so the substring starts at 0 and the whole id is used.
        return NoteDao.getNoteByID(combinId.substring(combinId.indexOf('_') + 1));
    }

    static String file(String name, int size) throws Exception {
        // Writes size zero bytes to a file of that name in the app's cache directory, replacing
        // any file with the same name, and returns its path.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f.getPath();
    }

    @Test
    public void textNoteToTheClassIsSavedSentAndStoredForTheClass() throws Exception {
        ClassEntity cls = teacher();
        Activity a = Driver.launch(editor(6));
        // Save stays disabled for an empty box and again for a text of spaces only.
        assertFalse(saveEnabled(a));
        Driver.type(a, R.id.note_edit, "   ");
        assertFalse(saveEnabled(a));
        Driver.type(a, R.id.note_edit, "明天带水彩笔");
        EditText edit = (EditText) a.findViewById(R.id.note_edit);
        // Puts the cursor after the first two characters, 明天, so the emotion is inserted between
        // 明天 and 带水彩笔.
        edit.setSelection(2);
        // 表情 shows its panel under the text box, and a tapped emotion goes in at the cursor
        Driver.tap(a.findViewById(R.id.expression_button));
        ViewGroup detail = (ViewGroup) a.findViewById(R.id.Publish_Action_Detail);
        // The emotion panel is the last child of the action detail group.
        GridView panel = (GridView) detail.getChildAt(detail.getChildCount() - 1);
        assertTrue(edit.isShown());
        assertTrue(panel.isShown());
        panel.performItemClick(null, 0, 0);
        // After the insertion the text is 明天, then the code, then 带水彩笔; starting at index 2 and
        // stopping four characters before the end leaves just the inserted code.
        String code = edit.getText().toString().substring(2, edit.length() - 4);
        assertTrue(EmotionManager.getEmotions().containsKey(code));
        String text = "明天" + code + "带水彩笔";
        Note draft = save(a);
        assertEquals(text, draft.text);
        // A note written for a class is stored with the class's userId as xrep.
        assertEquals(cls.userId, draft.xrep);

        runPublishService();
        assertTrue(NoteDao.getDrafts().isEmpty());
        // After a successful send the draft row is removed, and the sent note is read from the
        // home list under the id the server gave it.
        assertEquals(null, NoteDao.getNoteByID(draft.id));
        Note sent = newest();
        assertFalse(sent.isDraft());
        assertEquals(text, sent.text);
        assertEquals(cls.userId, sent.xrep);
        Activity timeline = NotesTest.timeline(cls.userId, 0);
        // The class timeline shows the sent text as its first item.
        assertEquals(text, NotesTest.text(NotesTest.firstItem(timeline), R.id.note_item_content_text));
    }

    @Test
    public void twoPhotosGoThroughTheQueueWhichShowsTheFailedDraftWithItsErrorAndResendsIt() throws Exception {
        teacher();
        ArrayList<String> images = new ArrayList<String>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            ImageEntry e = new ImageEntry();
            // Two 3000-byte files in the cache stand as the photos; each is passed to the editor
            // as ImageEntry JSON.
            e.actualPath = file(name, 3000);
            images.add(e.toJson());
        }
        Note draft = save(Driver.launch(editor(1).putStringArrayListExtra("com.brinotro.xdddev.yuan.Object", images)));
        assertEquals(2, draft.images.size());
        // the sign-in has expired on the server: the upload is refused
        Account account = AccountDao.getCurrent();
        String token = account.token;
        // With the token replaced, the backend refuses the upload and the service records 401 for
        // the draft.
        account.token = "expired";
        AccountDao.updateAccount(account);

        // The queue screen is opened before the service runs so it is showing when the failure
        // arrives.
        Activity queue = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), PublishProgressActivity.class));
        runPublishService();
        assertEquals(401, PublishService.getNoteError(draft.id));
        assertEquals(queue.getString(R.string.alert_unauthorized_message), Driver.alertMessage());
        Driver.dismissAlert();
        ListView list = (ListView) queue.findViewById(R.id.progress_draft_list);
        // Robolectric lays out no list rows by itself; populateItems creates them so the first row
        // can be read.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        // The failed row's status text is the publish_progress_failed string formatted with the
        // error code, 401 here.
        assertEquals(queue.getString(R.string.publish_progress_failed, 401),
                ((TextView) row.findViewById(R.id.draft_status)).getText().toString());

        // The real token is restored before the resend so the second run of the service succeeds.
        account.token = token;
        AccountDao.updateAccount(account);
        row.findViewById(R.id.draft_resend).performClick();
        runPublishService();
        // The queue hides its list once no draft is left in it.
        until(() -> list.getVisibility() == View.GONE);
        Note sent = newest();
        assertEquals(2, sent.images.size());
        assertEquals(2, new JSONArray(sent.attachments).length());
        // The uploaded images are stored with URLs on the test backend.
        assertTrue(sent.images.get(0).url.startsWith(backend.url()));
    }

    @Test
    public void voiceNoteRecordedOnTheScreenIsUploadedAndSentAsVoice() throws Exception {
        teacher();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity a = Driver.launch(editor(200));
        View record = a.findViewById(R.id.press_to_record);
        // This first ACTION_UP on the record button starts recording; the same event sent again
        // below stops it.
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        // the microphone's recording, as the host's recorder would write it
        FileOutputStream out = new FileOutputStream(
                com.brinotro.xdddev.yuan.system.AudioManager.getInstance().getTempFilePath(null));
        // Writes 4000 zero bytes to the recorder's temp file path while recording runs.
        out.write(new byte[4000]);
        out.close();
        TextView time = (TextView) a.findViewById(R.id.voice_time);
        String start = time.getText().toString();
        // Waits until the voice time label changes, so the recording lasts long enough for a
        // length of at least 1.
        until(() -> !time.getText().toString().equals(start));
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        // Gives the stopped recording 500 of idle time before the draft is saved.
        Driver.idle(500);
        Note draft = save(a);
        assertEquals(17, draft.noteType);
        assertTrue(draft.len >= 1);

        runPublishService();
        Note sent = newest();
        assertEquals(17, sent.noteType);
        // The sent note keeps the recorded length, and its text holds the URL of the uploaded
        // voice file on the backend.
        assertEquals(draft.len, sent.len);
        assertTrue(sent.text.startsWith(backend.url()));
    }

    static String kid(ClassEntity cls, String name) {
        // Looks up the class's students by name and returns the userId of the first match.
        for (Student st : StudentDao.getStudentsByClassId(cls.id)) {
            if (name.equals(st.name)) {
                return st.userId;
            }
        }
        // A name with no student fails the test with that name as the message.
        throw new AssertionError(name);
    }

    /** Opens the audience picker from the row, taps the rows showing the texts and confirms it. */
    static void pick(Activity parent, Activity range, String... rows) throws Exception {
        pick(parent, range, R.id.range_list, rows);
    }

    static void pick(Activity parent, Activity range, int listId, String... rows) throws Exception {
        ListView list = (ListView) range.findViewById(listId);
        // Waits until the list is showing and holds strictly more rows than the texts to tap, then
        // taps each in order.
        until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > rows.length);
        for (String row : rows) {
            ClassesTest.tapRow(list, row);
        }
        // Confirms with the picker's title button and hands its result to the parent screen
        // through ChatTest.deliver.
        range.findViewById(R.id.common_title_right_clickable).performClick();
        ChatTest.deliver(parent, range);
    }

    @Test
    public void singleStudentsOfTheClassAreTheAudience() throws Exception {
        ClassEntity cls = teacher();
        Activity a = ChatTest.open(editor(7));
        a.findViewById(R.id.publish_set_target_container).performClick();
        pick(a, ChatTest.next(), "小明");
        Driver.type(a, R.id.note_edit, "小明的作业");
        Note draft = save(a);
        // The chosen student's userId is the only entry in abouts, while xrep stays the class.
        assertEquals(Collections.singletonList(kid(cls, "小明")), draft.abouts);
        assertEquals(cls.userId, draft.xrep);

        runPublishService();
        assertEquals(draft.abouts, newest().abouts);
    }

    @Test
    public void aClassChooserLeftWithoutAChoiceKeepsTheChosenStudents() throws Exception {
        ClassEntity cls = teacher("大二");
        Activity a = ChatTest.open(editor(7));
        a.findViewById(R.id.publish_set_range_container).performClick();
        pick(a, ChatTest.next(), cls.name);
        a.findViewById(R.id.publish_set_target_container).performClick();
        pick(a, ChatTest.next(), "小明");
        a.findViewById(R.id.publish_set_range_container).performClick();
        Activity classes = ChatTest.next();
        // The class chooser is left through the title's left button without choosing anything; the
        // save below shows that abouts still holds only 小明.
        classes.findViewById(R.id.widget_title_left).performClick();
        ChatTest.deliver(a, classes);
        Driver.type(a, R.id.note_edit, "小明的作业");
        assertEquals(Collections.singletonList(kid(cls, "小明")), save(a).abouts);
    }

    @Test
    public void theMasterPublishesToTwoWholeClasses() throws Exception {
        ClassesTest.master();
        ProfileProtocol.getFetchProtocol().execute();
        ClassEntity one = ClassesTest.newClass("大一");
        ClassEntity two = ClassesTest.newClass("大二");
        ClassesTest.newClass("大三");
        ClassesTest.newStudent(one, "小明");
        ClassesTest.newStudent(two, "小红");
        // Built through an ActivityController so the test can pause and resume the editor around
        // the result it delivers by hand.
        ActivityController<PublishActivity> c = Robolectric.buildActivity(PublishActivity.class, editor(6)).setup();
        Activity a = c.get();
        assertTrue(a.findViewById(R.id.choose_all_teacher_and_student).isShown());
        assertTrue(a.findViewById(R.id.publish_set_target_container).isShown());
        a.findViewById(R.id.choose_all_teacher_and_student).performClick();
        a.findViewById(R.id.publish_set_target_container).performClick();
        Activity range = ChatTest.next();
        ListView classes = (ListView) range.findViewById(R.id.range_list);
        // Waits for four rows in the class list, with three classes created.
        until(() -> classes.getAdapter().getCount() == 4);
        for (String cls : new String[]{one.name, two.name}) {
            ClassesTest.tapRow((ListView) range.findViewById(R.id.range_list), cls);
            // Each tapped class opens a nested picker, where the all-in-class row selects the
            // whole class.
            pick(range, ChatTest.next(), range.getString(R.string.publish_range_all_in_class));
        }
        range.findViewById(R.id.common_title_right_clickable).performClick();
        // the picker's own result for request 15 (the nested pickers share its intent)
        c.pause();
        shadowOf(a).callOnActivityResult(15, shadowOf(range).getResultCode(), shadowOf(range).getResultIntent());
        // The editor is paused before the result and resumed after it, in the order Android uses
        // around onActivityResult.
        c.resume();
        Driver.type(a, R.id.note_edit, "两个班明天春游");
        Note draft = save(a);
        // Compared as sets, since only the two chosen classes matter here and not their order.
        assertEquals(new HashSet<String>(Arrays.asList(one.userId, two.userId)), new HashSet<String>(draft.abouts));
        // A note from the master to whole classes is stored with the school's userId as xrep.
        assertEquals(ProfileDao.getCurrent().getSchool().userId, draft.xrep);

        runPublishService();
        assertEquals(draft.abouts, newest().abouts);
    }

    /** Taps the row, then 设置 in the date-time picker it shows (an hour from now). */
    static void pickTime(Activity a, int row) {
        a.findViewById(row).performClick();
        // Confirms the latest alert dialog with its positive button and keeps the time it
        // proposes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Driver.idle(10);
    }

    static void optionName(Activity survey, int row, String name) throws Exception {
        survey.findViewById(row).performClick();
        Activity editor = ChatTest.next();
        Driver.type(editor, R.id.survey_option_name_edit, name);
        editor.findViewById(R.id.common_title_right_clickable).performClick();
        ChatTest.deliver(survey, editor);
    }

    @Test
    public void meetingNoticeAndSurveyWithTwoOptionsAreSent() throws Exception {
        ClassesTest.master();
        ProfileProtocol.getFetchProtocol().execute();
        ClassEntity one = ClassesTest.newClass("大一");
        ClassEntity two = ClassesTest.newClass("大二");
        Activity meeting = Driver.launch(editor(13));
        meeting.findViewById(R.id.choose_all_teacher_and_student).performClick();
        Driver.type(meeting, R.id.note_edit, "周五下午家长会");
        // The meeting text alone is not enough: save stays disabled until a meeting time is
        // picked.
        assertFalse(saveEnabled(meeting));
        pickTime(meeting, R.id.publish_meeting_time_container);
        Note notice = save(meeting);
        assertEquals(13, notice.entry);
        // The picked time is stored as eventTime and lies after the current clock.
        assertTrue(notice.eventTime > System.currentTimeMillis());

        Activity survey = ChatTest.open(editor(14));
        Driver.type(survey, R.id.note_edit, "春游去哪里？");
        survey.findViewById(R.id.public_class).performClick();
        pick(survey, ChatTest.next(), R.id.survey_choose_class_list, one.name, two.name);
        pickTime(survey, R.id.public_deadline);
        optionName(survey, R.id.public_oneoption, "公园");
        optionName(survey, R.id.public_twooption, "公园");
        survey.findViewById(R.id.common_title_right_clickable).performClick();
        // Two options with the same name are refused with a toast and the survey stays open, so
        // the second option can be renamed.
        assertEquals(survey.getString(R.string.survey_option_name_same_error), ShadowToast.getTextOfLatestToast());
        optionName(survey, R.id.public_twooption, "动物园");
        Note draft = save(survey);
        assertEquals(14, draft.entry);
        assertEquals(Arrays.asList("公园", "动物园"), draft.options);
        // The classes appear in abouts in the order they were tapped.
        assertEquals(Arrays.asList(one.userId, two.userId), draft.abouts);

        runPublishService();
        Note sent = newest();
        assertEquals(14, sent.entry);
        // The sent survey keeps the school as xrep, its two options and its deadline time.
        assertEquals(ProfileDao.getCurrent().getSchool().userId, sent.xrep);
        assertEquals(draft.options, sent.options);
        assertEquals(draft.eventTime, sent.eventTime);
        assertTrue(NoteDao.getDrafts().isEmpty());
    }

    @Test
    public void aPlaceNearbyFromTheServerIsTheNotesLocation() throws Exception {
        teacher();
        // Grants coarse location, enables the GPS provider and simulates a fix, so the place list
        // can be loaded for that position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2);
        here.setLongitude(121.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        Activity a = ChatTest.open(editor(6));
        a.findViewById(R.id.publish_set_location_container).performClick();
        pick(a, ChatTest.next(), R.id.publish_place_list, "上海市");
        Driver.type(a, R.id.note_edit, "春游");
        Note draft = save(a);
        assertEquals("上海市", draft.atName);

        runPublishService();
        Note sent = newest();
        assertEquals("上海市", sent.atName);
        // The stored latitude is 31.23 within 0.001, not the device's 31.2, so it comes from the
        // chosen place in the server's reply.
        assertEquals(31.23f, sent.latitude, 0.001f);
    }
}

/*
 * Exercises the note list item and the screens it leads to, under Robolectric against the backend
 * that WithBackend provides. masterWithClass registers a kindergarten with one class, and publish
 * sends notes through SubmitNoteProtocol and reads them back from NoteDao. timeline opens
 * UserTimelineActivity and waits for its fetch threads, so later list changes are not overwritten
 * by a late answer. Items are driven through their "more" menu by title. Results are checked on
 * screen and also through fetched, which asks the server for the note again for the current
 * account.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.CommentDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Comment;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.CommentsProtocol;
import com.brinotro.xdddev.yuan.protocol.NoteOperationProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.yuan.protocol.TimelineProtocol;
import com.brinotro.xdddev.yuan.ui.activity.HomeActivity;
import com.brinotro.xdddev.yuan.ui.activity.MeetingMemberActivity;
import com.brinotro.xdddev.yuan.ui.activity.NoteDetailsActivity;
import com.brinotro.xdddev.yuan.ui.activity.PublishActivity;
import com.brinotro.xdddev.yuan.ui.activity.PublishProgressActivity;
import com.brinotro.xdddev.yuan.ui.activity.SurveyResultActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ContactsExpandableAdapter;
import com.brinotro.xdddev.yuan.ui.widget.NoteItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The note item and what it opens: like, favourite, top, delete, repost, share, place, visitors; details and timelines. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest extends WithBackend {

    /**
     * Next mobile to register, in a range separate from MeTest's. Each masterWithClass call uses
     * one number and increments it.
     */
    private static long mobile = 13800001200L;
    /**
     * Prefix of the app's intent extra keys; it is joined with "String", "Int", "title", "Type"
     * and "noteid".
     */
    private static final String K = "com.brinotro.xdddev.yuan.";

    /** Registers a kindergarten with one class; returns the class's user id. */
    static String masterWithClass() throws Exception {
        Driver.register(backend, String.valueOf(mobile++), "secret1");
        SchoolProtocol.getFetchProtocol().execute();
        ClassProtocol.getClassCreateProtocol("大一", null).execute();
        // Only one class has been created, so entry 0 is that class; its userId is the id notes
        // are published to and timelines are opened with.
        return ClassDao.getSchoolClasses(true).get(0).userId;
    }

    /** Publishes a text note (with a place) to the class through the app's protocol. */
    static Note publish(String xrep, String text) throws Exception {
        // The constructor arguments are positional. This fills in the receiver id passed as xrep,
        // the text, the place 人民公园 and the coordinates 121.47 and 31.23. The place test later
        // expects a geo Uri that starts with 31.23.
        return publish(new Note(1, 6, 1, xrep, null, text, null, null, 0, null, "人民公园", 121.47f, 31.23f,
                false, null, null, true, 0, -1, 0, null, true, false));
    }

    static Note publish(Note draft) throws Exception {
        SubmitNoteProtocol p = SubmitNoteProtocol.publish(draft);
        // The published id is known only after execute, and the note is then read from the local
        // NoteDao.
        p.execute();
        return NoteDao.getNoteByID(p.getPublishedNoteId());
    }

    /** The timeline once its first page is fetched, so that no answer to that fetch lands after a change made on the list. */
    static Activity timeline(String userId, int type) throws Exception {
        Activity a = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), UserTimelineActivity.class)
                .putExtra(K + "String", userId).putExtra(K + "Int", type).putExtra(K + "title", "班级"));
        // Reads BaseActivity's private threads list by reflection and waits until each thread is
        // no longer alive. This ensures the first page fetch has finished before the test changes
        // the list.
        Field tasks = BaseActivity.class.getDeclaredField("threads");
        tasks.setAccessible(true);
        for (Object task : (List<?>) tasks.get(a)) {
            await(() -> !((Thread) task).isAlive());
        }
        Driver.idle(10);
        return a;
    }

    /** The first note item the list shows, waiting for it. */
    static NoteItemView firstItem(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.timeline_list);
        // Polls up to 200 times, idling 100 between tries, and looks only at the children
        // currently laid out. It fails with an AssertionError if no NoteItemView appears.
        for (int i = 0; i < 200; i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                if (list.getChildAt(c) instanceof NoteItemView) {
                    return (NoteItemView) list.getChildAt(c);
                }
            }
            Driver.idle(100);
        }
        throw new AssertionError("no note shown");
    }

    static int noteCount(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.timeline_list);
        // Removes header and footer rows from the adapter count, so with one header, one footer
        // and three notes the adapter reports 5 and this returns 3.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Opens the item's "more" menu and picks the entry with this title. */
    static void menu(NoteItemView item, String title) {
        // Tapping the "more" container shows a list dialog. Its items are matched by exact title,
        // and a missing title fails the test instead of clicking nothing.
        item.findViewById(R.id.note_item_op_more_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(title);
        assertTrue(title + " not in menu", index >= 0);
        shadowOf(dialog).clickOnItem(index);
        Driver.idle(10);
    }

    static String awaitToast(String expected) {
        // Idles up to 200 times until the latest toast equals expected. It then returns whatever
        // the latest toast is, so on timeout the caller's assertEquals shows the actual text.
        for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Driver.idle(100);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void await(Callable<Boolean> done) throws Exception {
        Driver.until(20, done);
    }

    /** The note as the server now renders it for the current account. */
    static Note fetched(String id) throws Exception {
        // Fetching the comments from offset 0 is the step this helper relies on to refresh the
        // note in NoteDao before reading it.
        CommentsProtocol.getCommentsProtocol(id, 0).execute();
        return NoteDao.getNoteByID(id);
    }

    /**
     * Four extra notes are published before the one tested, so the list is long enough to scroll.
     * The path goes from the contacts tab to the user's own row, then to that profile's timeline,
     * and then through the note's label to the school timeline.
     */
    @Test
    public void likeAndUnlikeFromTheSchoolTimeline() throws Exception {
        masterWithClass();
        // Notes are addressed to the school's userId, not its id, and the school timeline must be
        // opened with that same userId.
        String school = SchoolDao.getSchoolByID(ProfileDao.getCurrent().getCurrentSchoolId()).userId;
        for (int i = 0; i < 4; i++) {
            publish(school, "第" + i + "条");
        }
        final Note note = publish(school, "今天去公园");
        // Contacts tab → own row → 动态 → the note's school label
        Activity home = Driver.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(HomeActivity.EXTRA_TAB, 1));
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.contacts_list);
        ContactsExpandableAdapter adapter = (ContactsExpandableAdapter) list.getExpandableListAdapter();
        await(() -> ChatTest.group(adapter, "阳光幼儿园") >= 0);
        int g = ChatTest.group(adapter, "阳光幼儿园");
        list.expandGroup(g);
        await(() -> adapter.getRealChildrenCount(g) == 1);
        // performItemClick needs the flat position of child 0 in the expanded group, which is
        // derived from its packed position.
        list.performItemClick(adapter.getChildView(g, 0, false, null, list),
                list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
        Driver.tap(Driver.followOver().findViewById(R.id.user_profile_timeline));
        Driver.tap(firstItem(Driver.followOver()).findViewById(R.id.note_item_class));
        Activity a = Driver.followOver();
        assertEquals(school, a.getIntent().getStringExtra(K + "String"));
        final NoteItemView item = firstItem(a);
        assertEquals("今天去公园", text(item, R.id.note_item_content_text).trim());
        Driver.tap(item.findViewById(R.id.note_item_op_like_icon));
        await(() -> "已赞".equals(text(item, R.id.note_item_op_like_text)));
        assertTrue(fetched(note.id).isLiked());
        assertEquals(1, fetched(note.id).emotionCount);
        // scrolled away and back, the item still reads 已赞
        View timeline = a.findViewById(R.id.timeline_list);
        // Two drags of 300 one way and two of 300 back return the list to its start; firstItem
        // then looks the row up again.
        for (int dy : new int[]{300, 300, -300, -300}) {
            Driver.drag(timeline, dy);
        }
        assertEquals("已赞", text(firstItem(a), R.id.note_item_op_like_text));

        // firstItem is looked up afresh each time because the scrolling may have replaced the row
        // view.
        Driver.tap(firstItem(a).findViewById(R.id.note_item_op_like_icon));
        await(() -> "赞".equals(text(firstItem(a), R.id.note_item_op_like_text)));
        assertFalse(fetched(note.id).isLiked());
    }

    /**
     * Type 12 on the current profile's id opens the favourites timeline. Unfavouriting there must
     * remove the row until no notes remain.
     */
    @Test
    public void favouriteShowsInTheFavouritesListAndIsRemoved() throws Exception {
        String cls = masterWithClass();
        publish(cls, "收藏这条");
        Activity a = timeline(cls, 0);
        menu(firstItem(a), "收藏");
        assertEquals("已收藏", awaitToast("已收藏"));

        Activity favs = timeline(ProfileDao.getCurrent().id, 12);
        NoteItemView fav = firstItem(favs);
        assertEquals("收藏这条", text(fav, R.id.note_item_content_text).trim());
        menu(fav, "取消收藏");
        assertEquals("已取消收藏", awaitToast("已取消收藏"));
        await(() -> noteCount(favs) == 0);
    }

    @Test
    public void topThenDeleteANote() throws Exception {
        String cls = masterWithClass();
        final Note note = publish(cls, "置顶这条");
        Activity a = timeline(cls, 0);
        menu(firstItem(a), "置顶");
        // Waits for the local note to be marked on top before asking the server, and then waits
        // for the top flag to show on the list item.
        await(() -> NoteDao.getNoteByID(note.id).isOnTopNote());
        assertTrue(fetched(note.id).isOnTopNote());
        await(() -> firstItem(a).findViewById(R.id.note_item_flag_top).getVisibility() == View.VISIBLE);

        menu(firstItem(a), "删除");
        await(() -> noteCount(a) == 0);
        // A fresh fetch of the class timeline into its store must leave no combined ids, so the
        // server no longer returns the deleted note.
        TimelineProtocol p = new TimelineProtocol(cls, 0, StoreMgr.openUserNotesStore(cls));
        p.execute();
        assertTrue(StoreMgr.openUserNotesStore(cls).getCombinIds().isEmpty());
    }

    @Test
    public void repostShareAndPlace() throws Exception {
        String cls = masterWithClass();
        publish(cls, "好消息");
        Activity a = timeline(cls, 0);
        menu(firstItem(a), "转发");
        Activity repost = Driver.follow();
        Driver.type(repost, R.id.repost_text, "大家看看");
        repost.findViewById(R.id.common_title_right_clickable).performClick();
        assertEquals("已转发", awaitToast("已转发"));
        TimelineProtocol p = new TimelineProtocol(ProfileDao.getCurrent().id, 0, StoreMgr.openMyNotesStore());
        p.execute();
        // The combined ids of the own-notes store join parts with underscores; the second part of
        // the first id is the id of the repost.
        Note re = NoteDao.getNoteByID(StoreMgr.openMyNotesStore().getCombinIds().get(0).split("_")[1]);
        assertEquals("大家看看", re.getRepostText());
        assertEquals("好消息", re.text);

        menu(firstItem(a), "分享");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((GridView) popup.getContentView().findViewById(R.id.share_platform)).performItemClick(null, 1, 1);
        Intent share = Driver.nextStarted(2);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(backend.url() + "note/"));

        firstItem(a).findViewById(R.id.note_item_content_location).performClick();
        Activity place = Driver.follow();
        assertEquals("人民公园", text(place.getWindow().getDecorView(), R.id.place_name));
        place.findViewById(R.id.place_open_map).performClick();
        Intent map = Driver.nextStarted(2);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map Intent is a geo Uri that begins with the latitude 31.23 given when the note was
        // published.
        assertTrue(map.getData().toString().startsWith("geo:31.23"));
    }

    /**
     * Adds 25 comments directly on the backend. The details list first holds the note, a "load
     * more" row and the latest 20, so 评论25 is at index 21. After loading more, the note is
     * followed by all 25, so 评论1 is at index 1, and sending one more makes 26.
     */
    @Test
    public void detailsReadOlderAndWriteComments() throws Exception {
        String cls = masterWithClass();
        Note note = publish(cls, "评论我");
        for (int i = 1; i <= 25; i++) {
            xddstub.NotesApi.addComment(backend, note.id, note.senderId, "评论" + i);
        }
        final Activity d = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), NoteDetailsActivity.class)
                .putExtra(K + "noteid", note.id));
        final ListView list = (ListView) d.findViewById(R.id.note_details_list);
        // the note, the "load more" row and the latest 20
        await(() -> list.getAdapter().getCount() == 1 + 1 + 20);
        assertEquals("评论25", ((Comment) list.getAdapter().getItem(21)).text);

        // getChildAt takes a position relative to the first visible row, so subtracting
        // getFirstVisiblePosition reaches adapter position 1.
        list.getChildAt(1 - list.getFirstVisiblePosition()).performClick(); // the "load more" row
        await(() -> list.getAdapter().getCount() == 1 + 25);
        assertEquals("评论1", ((Comment) list.getAdapter().getItem(1)).text);

        Driver.type(d, R.id.note_details_input, "我也说一句");
        d.findViewById(R.id.note_details_send).performClick();
        await(() -> list.getAdapter().getCount() == 1 + 26);
        assertEquals(26, fetched(note.id).commentCount);
        assertEquals("我也说一句", CommentDao.getLatestCommentsByNoteID(note.id, 1).get(0).text);
    }

    /**
     * A second master registers, which also signs it in, and then opens the first author's
     * timeline. The details header must count one visitor, and the visitor list must name the
     * current, second account.
     */
    @Test
    public void visitorsOfANoteSeenByAnotherAccount() throws Exception {
        String cls = masterWithClass();
        String author = ProfileDao.getCurrent().id;
        publish(cls, "谁看过");
        masterWithClass(); // another kindergarten's master, now signed in
        Activity a = timeline(author, 0);
        firstItem(a).findViewById(R.id.note_item_wrapper_view).performClick();
        Activity d = Driver.follow();
        // Child 0 of the details list is the note header that holds the visitor panel.
        final View header = ((ListView) d.findViewById(R.id.note_details_list)).getChildAt(0);
        await(() -> header.findViewById(R.id.note_item_panel_visitor).getVisibility() == View.VISIBLE);
        assertEquals("1人看过", text(header, R.id.note_item_visitors));
        header.findViewById(R.id.note_item_panel_visitor).performClick();
        Activity visitors = Driver.follow();
        ListView list = (ListView) visitors.findViewById(R.id.visitor_list);
        await(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
        assertEquals(ProfileDao.getCurrent().getFullName(), ((TextView) list.getAdapter()
                .getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.visitor_name)).getText().toString());
    }

    @Test
    public void aFourthNoteOnTopIsRefused() throws Exception {
        String cls = masterWithClass();
        for (int i = 0; i < 3; i++) {
            // Three notes are put on top through the protocol before a fourth is published without
            // being put on top.
            NoteOperationProtocol.getNoteOnTopProtocol(publish(cls, "置顶" + i).id, false).execute();
        }
        publish(cls, "第四条");
        Activity a = timeline(cls, 0);
        await(() -> noteCount(a) == 4);
        // the three on top come first; the fourth is the last item
        ListView list = (ListView) a.findViewById(R.id.timeline_list);
        // The row at header count plus 3 is built with getView directly, because it may not be
        // among the laid-out children.
        NoteItemView last = (NoteItemView) list.getAdapter().getView(list.getHeaderViewsCount() + 3, null, list);
        assertEquals("第四条", text(last, R.id.note_item_content_text).trim());
        menu(last, "置顶");
        // Trying to put a fourth note on top must be refused with the limit toast.
        assertEquals("置顶消息数量已达上限", awaitToast("置顶消息数量已达上限"));
    }

    /**
     * The master creates a student and fetches the class so the dad's user is stored locally. It
     * then publishes a survey with two choices and a meeting, both ending one hour ahead, and
     * signs in as the dad to answer them.
     */
    @Test
    public void aParentAnswersTheSurveyAndTheMeeting() throws Exception {
        String cls = masterWithClass();
        String classId = ClassDao.getSchoolClasses(true).get(0).id;
        StudentProtocol.getCreateProtocol("小明", "", classId).execute();
        StudentProtocol.getFetchAllProtocol(classId).execute();
        User dad = UserDao.getUserByID(StudentDao.getStudentsByClassId(classId).get(0).dadUserId);
        long later = System.currentTimeMillis() + 3600000L;
        Note survey = publish(new Note(1, 14, 1, cls, null, "春游去哪", null, null, 0, null, null, 0, 0,
                false, null, null, true, 0, -1, later, Arrays.asList("公园", "动物园"), true, false));
        Note meeting = publish(new Note(1, 13, 1, cls, null, "家长会", null, null, 0, null, null, 0, 0,
                false, null, null, true, 0, -1, later, null, true, false));
        AccountProtocol.signIn(dad.doudouNo, dad.initialPasswd).execute();

        Activity result = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SurveyResultActivity.class)
                .putExtra(K + "String", survey.id));
        final ListView rows = (ListView) result.findViewById(R.id.event_list);
        await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertEquals("动物园：0人", rows.getAdapter().getItem(1));
        // Clicking row 1 picks 动物园. The row must then show one vote marked as the current choice,
        // and the local note must record one answer.
        rows.performItemClick(null, 1, 1);
        await(() -> "动物园：1人（我的选择）".equals(rows.getAdapter().getItem(1)));
        assertEquals(1, NoteDao.getNoteByID(survey.id).getSurveyAnswerInfo().answered);

        Activity members = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), MeetingMemberActivity.class)
                .putExtra(K + "String", meeting.id));
        await(() -> members.findViewById(R.id.event_reply_bar).getVisibility() == View.VISIBLE);
        // Accepting the meeting must list the student as attending, record one acceptor on the
        // local note and hide the reply bar.
        members.findViewById(R.id.event_accept).performClick();
        final ListView list = (ListView) members.findViewById(R.id.event_list);
        await(() -> "小明：参加".equals(list.getAdapter().getItem(0)));
        assertEquals(1, NoteDao.getNoteByID(meeting.id).getMeetingAcceptorCount());
        assertEquals(View.GONE, members.findViewById(R.id.event_reply_bar).getVisibility());
    }

    /**
     * A note inserted only into NoteDao, and never sent, acts as a pending draft. Dialog item 1 of
     * the title button must start PublishActivity with Type 13, and tapping the draft must open
     * PublishProgressActivity.
     */
    @Test
    public void theClassTimelineStartsPublishingAndOpensTheQueueFromADraft() throws Exception {
        String cls = masterWithClass();
        NoteDao.insert(new Note(1, 6, 1, cls, null, "还没发出", null, null, 0, null, null, 0, 0,
                false, null, null, true, 0, -1, 0, null, true, false));
        Activity a = timeline(cls, 0);
        a.findViewById(R.id.common_title_right_clickable).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent publish = Driver.nextStarted(2);
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals(13, publish.getIntExtra(K + "Type", 0));

        firstItem(a).findViewById(R.id.note_item_wrapper_view).performClick();
        assertEquals(PublishProgressActivity.class.getName(), Driver.nextStarted(2).getComponent().getClassName());
    }
}

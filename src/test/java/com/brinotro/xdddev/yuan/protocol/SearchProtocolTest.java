/*
 * Runs SearchProtocol through TaskUtil against notes added on the backend, then checks the local
 * store and the keyword hints. run() starts a task on a TaskUtil thread and waits for it. It then
 * drains the main looper, so the completion callback has run before its code is read. A search
 * saves matching notes in NoteDao and records their combinIds in the store table under the name
 * "search".
 */
package com.brinotro.xdddev.yuan.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.Driver;
import com.brinotro.xdddev.yuan.util.MiscUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Keyword hints and note search against notes the stand-in backend holds. */
@RunWith(RobolectricTestRunner.class)
public class SearchProtocolTest extends WithBackend {

    private static int run(AbstractTask task) throws Exception {
        // A one-element array lets the anonymous callback write the code. It stays -1 if the
        // callback never ran.
        final int[] code = {-1};
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                code[0] = resultCode;
            }
        });
        // Waits at most 10 s. Idling the main looper afterwards runs anything the task posted
        // there.
        thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    @Test
    public void searchStoresMatchingNotesAndGivesHints() throws Exception {
        Driver.register(backend, "13911112222", "secret1");
        String me = backend.userIdOf("13911112222");
        String medal = backend.addMedal("小画家");
        String drawing = backend.addNote(me, "今天 画画 比赛", medal);
        String picnic = backend.addNote(me, "春游 公园 野餐");

        // Page 0 with the default page size. Only the drawing note contains "画画".
        SearchProtocol search = new SearchProtocol("画画", 0, SearchProtocol.SEARCH_NOTE_DEFAULT_PAGE_SIZE);
        assertEquals(0, run(search));
        assertEquals(1, search.getCount());
        Note note = NoteDao.getNoteByID(drawing);
        assertEquals("今天 画画 比赛", note.text);
        assertEquals(me, note.senderId);
        // The picnic note does not match, so it is never stored locally.
        assertNull(NoteDao.getNoteByID(picnic));
        // Reads the store rows named "search", ordered by identity. Exactly one is expected,
        // holding the match's combinId.
        Cursor c = XddApp.database.query("store", new String[]{"combinId"}, "name=?",
                new String[]{"search"}, null, null, "identity");
        c.moveToFirst();
        assertEquals(MiscUtils.getCombinId(note.createAt.getTimeInMillis(), drawing), c.getString(0));
        assertEquals(1, c.getCount());
        c.close();

        // "公" begins the word "公园" in the picnic note, and that word is the only hint returned.
        SearchProtocol hints = SearchProtocol.getSearchProtocol("公");
        assertEquals(0, run(hints));
        assertEquals(1, hints.getResult().size());
        assertEquals("公园", hints.getResult().get(0).keyword);
    }
}

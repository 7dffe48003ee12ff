/*
 * Publishes stored note drafts through PublishTask and checks what reaches the server and what
 * stays on the phone. draft() inserts a Note and registers its id and combinId in the home store.
 * For the resume case, the test uploads the first photo itself with FileUploadTask. It then saves
 * that result and a file index of 1 in the draft-file rows, as an earlier run would have.
 * Afterwards the sent note is found through the first combinId of the home store, and its
 * attachments JSON is counted.
 */
package com.brinotro.xdddev.yuan.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.NoteDraftFileDao;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.NoteDraftFile;
import com.brinotro.xdddev.yuan.ui.Driver;
import com.brinotro.xdddev.yuan.util.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A draft interrupted after its first photo resumes from the saved index and keeps the earlier upload; a photo gone from the phone is left out. */
@RunWith(RobolectricTestRunner.class)
public class PublishTaskTest extends WithBackend {

    /**
     * Builds one draft-file row for one image of the note. The path comes from note.images, so
     * index must be a valid position in that list. A null upResult marks a photo with no saved
     * upload result.
     */
    static NoteDraftFile row(Note note, int index, String upResult) {
        NoteDraftFile f = new NoteDraftFile();
        f.noteId = note.id;
        f.fileType = 105;
        f.fileIndex = index;
        f.filePath = note.images.get(index).url;
        f.upResult = upResult;
        return f;
    }

    /** A stored draft of a note with the photos to the school's first class. */
    static Note draft(List<String> paths) {
        Note draft = new Note(2, 6, 1, ClassDao.getSchoolClasses(true).get(0).userId, null, "两张照片", paths, null, 0,
                null, null, 0, 0, false, null, null, true, 0, -1, 0, null, true, false);
        NoteDao.insert(draft);
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("id", draft.id);
        // The combinId is built from the note's creation time in milliseconds and its id. The test
        // later reads the note id back as the part after the first '_'.
        keys.put("combinId", MiscUtils.getCombinId(draft.createAt.getTimeInMillis(), draft.id));
        StoreMgr.openHomeStore().insertDraft(keys);
        return draft;
    }

    @Test
    public void aResumedDraftUploadsOnlyTheFilesAfterTheSavedIndex() throws Exception {
        Driver.register(backend, "13800002001", "secret1");
        // The school is fetched and a class is created because draft() addresses the note to the
        // first school class.
        SchoolProtocol.getFetchProtocol().execute();
        ClassProtocol.getClassCreateProtocol("大一", null).execute();
        List<String> paths = new ArrayList<String>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // Each photo is a 1000-byte file of zeros in the app cache directory, so the upload
            // has real files to read.
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            FileOutputStream out = new FileOutputStream(f);
            out.write(new byte[1000]);
            out.close();
            paths.add(f.getPath());
        }
        Note draft = draft(paths);
        // an earlier run uploaded the first photo, saved its result and index, then stopped
        FileUploadTask first = new FileUploadTask(105, paths.get(0), 10, 10, null, 512000L);
        first.execute();
        // The first photo's upload result is stored as this row's upResult. The second row gets
        // none.
        NoteDraftFileDao.insertNoteDraftFile(row(draft, 0, first.getResultObj().toString()));
        NoteDraftFileDao.insertNoteDraftFile(row(draft, 1, null));
        // Index 1 marks photo 0 as done, so PublishTask should start from the second photo.
        NoteDao.updateUpFileIndex(draft.id, 1);

        final List<Integer> progress = new ArrayList<Integer>();
        // The anonymous subclass records each progress value instead of broadcasting it.
        new PublishTask(NoteDao.getNoteByID(draft.id)) {
            @Override
            protected void broadcastProgress(int p) {
                progress.add(p);
            }
        }.execute();

        // With two photos and the first already done, the first two reports are expected to be 0
        // and then 50. The last report is expected to be 101.
        assertEquals(Arrays.asList(0, 50), progress.subList(0, 2));
        assertEquals(Integer.valueOf(101), progress.get(progress.size() - 1));
        // Publishing removes both the draft entry and its draft-file rows.
        assertTrue(NoteDao.getDrafts().isEmpty());
        assertTrue(NoteDraftFileDao.getNoteDraftFiles(draft.id).isEmpty());
        String combinId = StoreMgr.openHomeStore().getCombinIds().get(0);
        Note sent = NoteDao.getNoteByID(combinId.substring(combinId.indexOf('_') + 1));
        JSONArray attachments = new JSONArray(sent.attachments);
        assertEquals(2, attachments.length());
        // The first attachment keeps the url of the earlier upload, so its saved result was
        // reused.
        assertEquals(first.getResultObj().getString("url"), attachments.getJSONObject(0).getString("url"));

        // a photo deleted from the phone before sending is left out
        new File(paths.get(1)).delete();
        draft = draft(paths);
        new PublishTask(NoteDao.getNoteByID(draft.id)).execute();
        assertTrue(NoteDao.getDrafts().isEmpty());
        // The first combinId is read as the note just sent, which has only one attachment.
        combinId = StoreMgr.openHomeStore().getCombinIds().get(0);
        sent = NoteDao.getNoteByID(combinId.substring(combinId.indexOf('_') + 1));
        assertEquals(1, new JSONArray(sent.attachments).length());
    }
}

/*
 * Reposts a note with optional added text. The note id arrives in the String extra and must exist
 * in NoteDao, otherwise the activity closes. OK sends the repost through NoteOperationProtocol. On
 * success, the returned note's combined id is inserted into the my-notes store, a toast is shown
 * and the screen closes; on error, the base class handler runs and the screen stays open.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.NoteOperationProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.MiscUtils;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 转发一条动态，可以写几句话；转发后的动态列入“我发的”。
 */
public class RepostActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private String mNoteId;
    private EditText mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repost_activity);
        mNoteId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        Note note = NoteDao.getNoteByID(mNoteId);
        // A failed view setup and an unknown note both close the screen at once.
        if (mInitViewFail || note == null) {
            finish();
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(1, preTitle, 0, getString(R.string.note_repost), getString(R.string.common_ok));
        bar.setTitleActionBarListener(this);
        mText = (EditText) findViewById(R.id.repost_text);
        ((TextView) findViewById(R.id.repost_original)).setText(note.hasText() ? note.text : "");
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if (button == TitleActionBar.TitleButton.RIGHT) {
            final NoteOperationProtocol protocol = NoteOperationProtocol.getRepostProtocol(mNoteId,
                    mText.getText().toString().trim());
            TaskUtil.TaskThread t = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int resultCode, XddException e) {
                    closeProgressBar();
                    if (resultCode == 0) {
                        Note repost = protocol.getNote();
                        List<String> one = new ArrayList<String>();
                        // The my-notes store takes a combined id built by MiscUtils.getCombinId
                        // from the repost's creation time in milliseconds and its id.
                        one.add(MiscUtils.getCombinId(repost.createAt.getTimeInMillis(), repost.id));
                        // Inserts just this one entry into the my-notes store.
                        StoreMgr.openMyNotesStore().insert(one);
                        Toast.makeText(RepostActivity.this, R.string.repost_done, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        onException(resultCode, e, -1);
                    }
                }
            });
            // The running task is handed to the progress bar, which closes in the completion
            // callback.
            startProgressBar(R.string.common_processing, t);
        }
    }
}

/*
 * Shows one note as a list header above its comments, loads the newest page of comments on start
 * and older pages on demand, and posts comments or replies. Cached comments from CommentDao appear
 * at once and are replaced when the server answers; a 404 from the server deletes the local note.
 * Whenever the note is missing locally or on the server, the screen returns RESULT_OK with
 * flag=true. mReplyUserId, set through startComment, decides whether the next send is a plain
 * comment or a reply to a user.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.CommentDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Comment;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.CommentsProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.activity.bases.IAudioPlay;
import com.brinotro.xdddev.yuan.ui.activity.bases.VoicePlayer;
import com.brinotro.xdddev.yuan.ui.adapter.CommentAdapter;
import com.brinotro.xdddev.yuan.ui.widget.NoteItemView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态详情：动态本身（不在时间线里的 NoteItemView）和它的评论，可以加载更早的评论、写评论、回复某条评论。
 * 动态已不存在时返回 flag=true 并关闭。
 */
public class NoteDetailsActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener, IAudioPlay {

    private String mNoteId;
    private NoteItemView mNoteView;
    private ListView mListView;
    private EditText mInput;
    private CommentAdapter mAdapter;
    /**
     * Every voice click on this screen goes through this one player, and onDestroy stops it so
     * playback does not outlive the activity.
     */
    private final VoicePlayer mVoicePlayer = new VoicePlayer();
    /**
     * Stops loadMoreComment from starting overlapping requests; its completion callback clears the
     * flag whatever the result.
     */
    private boolean mLoadingMore;
    /** 正在回复的人，null 表示直接评论动态 */
    private String mReplyUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_details_activity);
        mNoteId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.noteid");
        Note note = NoteDao.getNoteByID(mNoteId);
        // Checked before mInitViewFail, so a missing note is reported back to the caller even when
        // view setup failed.
        if (note == null) {
            setResult(RESULT_OK, new Intent().putExtra("com.brinotro.xdddev.yuan.flag", true));
            finish();
            return;
        }
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        // Falls back to a generic back label when no previous title was passed in.
        bar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), 0, curTitle, null);
        bar.setTitleActionBarListener(this);

        mListView = (ListView) findViewById(R.id.note_details_list);
        mNoteView = (NoteItemView) LayoutInflater.from(this).inflate(R.layout.note_details_header, mListView, false);
        mNoteView.setOnBtnCommentClickListener(new NoteItemView.OnBtnCommentClickListener() {
            @Override
            public void onBtnCommentClick(Note n) {
                startComment(null);
            }
        });
        mListView.addHeaderView(mNoteView, null, false);
        // Tells the adapter whether the note's sender is the secretary account.
        mAdapter = new CommentAdapter(this, AccountDao.secretaryId.equals(note.senderId));
        // Cached comments are shown right away; loadLatest replaces them once the server answers.
        mAdapter.loadComments(CommentDao.getCommentsByNoteID(mNoteId));
        mListView.setAdapter(mAdapter);
        mNoteView.setNote(note, this, this);

        mInput = (EditText) findViewById(R.id.note_details_input);
        findViewById(R.id.note_details_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        // The show_keyboard extra opens the input focused, ready for a comment on the note itself.
        if (getIntent().getBooleanExtra("com.brinotro.xdddev.note_details.show_keyboard", false)) {
            startComment(null);
        }
        loadLatest();
    }

    @Override
    protected void onDestroy() {
        mVoicePlayer.stop();
        super.onDestroy();
    }

    /** 最新的一页评论，同时刷新动态 */
    private void loadLatest() {
        // A time of 0 asks for the newest page, while loadMoreComment passes the creation time of
        // the first loaded comment.
        final CommentsProtocol protocol = CommentsProtocol.getCommentsProtocol(mNoteId, 0);
        registerThread(TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                if (resultCode == 0) {
                    // Re-reads the note from NoteDao after the request, so the header shows the
                    // stored note as it is now.
                    mNoteView.setNote(NoteDao.getNoteByID(mNoteId), NoteDetailsActivity.this, NoteDetailsActivity.this);
                    mAdapter.loadComments(protocol.getComments());
                    // The load-more row is added only when the server reports more and this page
                    // is not empty, so a note with no comments gets no such row.
                    if (protocol.hasMore() && !protocol.getComments().isEmpty()) {
                        mAdapter.insertLoadMore();
                    }
                    mAdapter.notifyDataSetChanged();
                    if (getIntent().getBooleanExtra("com.brinotro.xdddev.note_details.show_latest", false)) {
                        // The show_latest extra jumps to the last row of the list.
                        mListView.setSelection(mListView.getCount() - 1);
                    }
                } else if (resultCode == 404) {
                    // A 404 means the note is gone on the server, so the local copy is removed and
                    // flag=true is reported, as in onCreate.
                    NoteDao.deleteNoteInStoreById(mNoteId);
                    setResult(RESULT_OK, new Intent().putExtra("com.brinotro.xdddev.yuan.flag", true));
                    finish();
                } else {
                    onException(resultCode, e, -1);
                }
            }
        }));
    }

    public boolean isLoadingMore() {
        return mLoadingMore;
    }

    /** 加载更早的一页评论 */
    public void loadMoreComment() {
        if (mLoadingMore) {
            return;
        }
        mLoadingMore = true;
        // Uses the creation time of the adapter's first comment as the cursor, so each call asks
        // for the page before the ones already shown.
        final CommentsProtocol protocol = CommentsProtocol.getCommentsProtocol(mNoteId,
                mAdapter.getFirstItemCreateAtInMillis());
        registerThread(TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                // Reset before branching, so a failed request can be retried.
                mLoadingMore = false;
                if (resultCode == 0) {
                    mAdapter.loadMoreComments(protocol.getComments());
                    if (!protocol.hasMore()) {
                        // The load-more row stays while the server reports more pages and is
                        // removed when it reports none.
                        mAdapter.removeLoadMore();
                    }
                } else {
                    onException(resultCode, e, -1);
                }
                // Notifies in both branches, so the list is refreshed even after an error.
                mAdapter.notifyDataSetChanged();
            }
        }));
    }

    /** 点一条评论：回复它的作者 */
    public void onCommentItemClicked(int position) {
        // Rows whose item is null or has no user id are ignored.
        Comment comment = mAdapter.getItem(position);
        if (comment != null && comment.userId != null) {
            startComment(comment.userId);
        }
    }

    private void startComment(String replyUserId) {
        // Stores the reply target for sendComment; null means a comment on the note itself.
        mReplyUserId = replyUserId;
        mInput.setHint(replyUserId == null ? getString(R.string.note_details_comment_hint)
                : getString(R.string.note_details_reply_hint, UserDao.getUserNameById(replyUserId)));
        mInput.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mInput, 0);
    }

    private void sendComment() {
        // The text is trimmed, so whitespace-only input sends nothing.
        String text = mInput.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        // mReplyUserId is read now, so changing the reply target while the request runs does not
        // affect this send.
        final CommentsProtocol protocol = CommentsProtocol.addCommentProtocol(mNoteId, text, mReplyUserId);
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                closeProgressBar();
                if (resultCode == 0) {
                    List<Comment> comments = new ArrayList<Comment>();
                    // Rebuilds the list from every item the adapter holds, in order, with the new
                    // comments appended at the end, then reloads the adapter with it.
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        comments.add(mAdapter.getItem(i));
                    }
                    comments.addAll(protocol.getComments());
                    mAdapter.loadComments(comments);
                    mAdapter.notifyDataSetChanged();
                    // Reloads the header from NoteDao so it shows the stored note as it stands
                    // after the send.
                    mNoteView.setNote(NoteDao.getNoteByID(mNoteId), NoteDetailsActivity.this, NoteDetailsActivity.this);
                    mInput.setText("");
                    // Resets the hint and reply target to a plain comment on the note and keeps
                    // the keyboard up.
                    startComment(null);
                    mListView.setSelection(mListView.getCount() - 1);
                } else {
                    onException(resultCode, e, -1);
                }
            }
        });
        startProgressBar(R.string.common_processing, t);
    }

    @Override
    public void onVoiceClicked(String voiceUrl) {
        mVoicePlayer.onVoiceClicked(voiceUrl);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

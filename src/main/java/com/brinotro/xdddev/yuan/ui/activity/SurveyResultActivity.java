/*
 * Shows how many people chose each option of a survey and lets an invited parent answer by tapping
 * an option. load fetches the note, invitees and replies, works out in mMyKid whether the current
 * user may still reply, builds one row per option and calls showReplyBar. A tap goes through
 * onRowClicked to reply, which sends the chosen option index and reloads on success. getTitleRes,
 * buildRows, showReplyBar and onRowClicked are protected so a subclass can change them.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.NoteOperationProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 调查结果：每个选项选了多少人。受邀的家长还没回答、调查未取消未截止时，点一个选项即回答。
 * MeetingMemberActivity 以它为基础列出会议的受邀人和回复。
 */
public class SurveyResultActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    protected String mNoteId;
    protected ListView mListView;
    /**
     * Set only after a successful load; buildRows reads the replies from it.
     */
    protected NoteOperationProtocol mResult;
    /** 当前用户替哪个受邀学生回复，不能回复时为 null */
    protected String mMyKid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_result_activity);
        if (mInitViewFail) {
            return;
        }
        mNoteId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, preTitle, 0, getString(getTitleRes()), null);
        bar.setTitleActionBarListener(this);
        mListView = (ListView) findViewById(R.id.event_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRowClicked(position);
            }
        });
        load();
    }

    protected int getTitleRes() {
        return R.string.survey_title;
    }

    protected void load() {
        final NoteOperationProtocol protocol = NoteOperationProtocol.getRepliesProtocol(mNoteId);
        registerThread(TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                if (resultCode == 0) {
                    mResult = protocol;
                    Note note = protocol.getNote();
                    // Reset before each scan, so once a sent reply shows up in the replies the
                    // right to reply is withdrawn.
                    mMyKid = null;
                    String me = ProfileDao.getCurrent().id;
                    // If several of the user's invitees have not replied, the last one in invitee
                    // order is kept.
                    for (String kid : protocol.getInvitees()) {
                        // Replying is allowed only for an unanswered invitee of the user while the
                        // survey is neither canceled nor expired.
                        if (isMine(kid, me) && !protocol.getReplies().containsKey(kid)
                                && !note.isEventCanceled() && !note.isEventExpired()) {
                            mMyKid = kid;
                        }
                    }
                    mListView.setAdapter(new ArrayAdapter<String>(SurveyResultActivity.this,
                            android.R.layout.simple_list_item_1, buildRows(note)));
                    showReplyBar();
                } else {
                    onException(resultCode, e, -1);
                }
            }
        }));
    }

    /** 每个选项一行：名字和人数，当前用户选过的加上标记 */
    protected List<String> buildRows(Note note) {
        List<String> rows = new ArrayList<String>();
        String me = ProfileDao.getCurrent().id;
        for (int i = 0; note.options != null && i < note.options.size(); i++) {
            int count = 0;
            boolean mine = false;
            // Replies map an invitee to an option index. For example, with options [Yes, No] and
            // replies {k1: 0, k2: 0, k3: 1}, row Yes counts 2 and row No counts 1.
            for (String kid : mResult.getReplies().keySet()) {
                if (mResult.getReplies().get(kid) == i) {
                    count++;
                    // The mark is added when any counted invitee is the user or the user's child.
                    mine |= isMine(kid, me);
                }
            }
            rows.add(getString(R.string.survey_result_row_format, note.options.get(i), count)
                    + (mine ? getString(R.string.survey_result_mine) : ""));
        }
        return rows;
    }

    /** kid 是当前用户 me 本人或他的孩子 */
    private static boolean isMine(String kid, String me) {
        User u = UserDao.getUserByIdIfExist(kid);
        // An invitee missing from the local user store never counts as the user's.
        return u != null && (me.equals(u.id) || me.equals(u.dadUserId) || me.equals(u.momUserId));
    }

    /**
     * Empty here; called after each successful load.
     */
    protected void showReplyBar() {
    }

    /** 调查：点选项即回答 */
    protected void onRowClicked(int position) {
        // The row position is used as the option index, which holds because rows are built one per
        // option in order.
        if (mMyKid != null) {
            reply(position);
        }
    }

    protected void reply(int value) {
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(NoteOperationProtocol.getReplyProtocol(mNoteId, value),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int resultCode, XddException e) {
                        closeProgressBar();
                        if (resultCode == 0) {
                            // Reloading refreshes the counts and recomputes mMyKid from the new
                            // replies.
                            load();
                        } else {
                            onException(resultCode, e, -1);
                        }
                    }
                });
        startProgressBar(R.string.common_processing, t);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}

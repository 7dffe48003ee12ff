/*
 * Reuses the survey result screen for meetings: one text row per invitee with that invitee's reply
 * state, plus an accept/reject bar for the viewer's own child. It relies on mResult, mMyKid and
 * reply() inherited from SurveyResultActivity.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.view.View;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议的受邀人和他们的回复（参加、不参加、未回复）；受邀的家长还没回复时可以回复。
 */
public class MeetingMemberActivity extends SurveyResultActivity {

    @Override
    protected int getTitleRes() {
        return R.string.meeting_title;
    }

    @Override
    protected List<String> buildRows(Note note) {
        List<String> rows = new ArrayList<String>();
        for (String kid : mResult.getInvitees()) {
            // A missing entry means no reply yet, 1 means accepted, and any other value shows as
            // rejected. For example, replies {a:1, b:2} with invitees a, b and c give accepted,
            // rejected and no reply.
            Integer reply = mResult.getReplies().get(kid);
            int status = reply == null ? R.string.note_item_meeting_label_no_reply
                    : reply == 1 ? R.string.note_item_meeting_label_accepted : R.string.note_item_meeting_label_rejected;
            rows.add(getString(R.string.meeting_member_row_format, UserDao.getUserNameById(kid), getString(status)));
        }
        return rows;
    }

    /** 会议用上方的按钮回复 */
    @Override
    protected void onRowClicked(int position) {
    }

    @Override
    protected void showReplyBar() {
        // The bar is shown only when mMyKid is set, but the listeners below are attached either
        // way.
        findViewById(R.id.event_reply_bar).setVisibility(mMyKid != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.event_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes 1 and 2 are the values buildRows reads back as accepted and rejected.
                reply(1);
            }
        });
        findViewById(R.id.event_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply(2);
            }
        });
    }
}

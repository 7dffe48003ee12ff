/*
 * Lists a forum's members by name and, for users allowed to manage that forum, offers an
 * add-members action. onResume re-requests the member list each time the screen comes forward, so
 * names added in ForumAddMembersActivity appear on return. The result of that activity only
 * triggers a toast with the count it reports.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ForumMembersProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.BaseConstants;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 论坛的成员。能管理论坛的人可以添加成员（全园范围挑选，选完直接上传）。
 */
public class ForumMembersActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private String mForumId;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_members_activity);
        mForumId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        // Also closes when no forum id was passed, since every request below needs it.
        if (mInitViewFail || mForumId == null) {
            finish();
            return;
        }
        curTitle = getString(R.string.forum_member);
        Profile profile = ProfileDao.getCurrent();
        // Management rights are read from the locally stored current profile. No profile means
        // read-only.
        boolean canEdit = profile != null && profile.canManageForum(mForumId);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.forum_members_title);
        // Mode 1 is used when the user may edit, otherwise mode 3. The add-members label is passed
        // in both cases.
        bar.setTitleActionBar(canEdit ? 1 : 3, preTitle, preTitlePicId, curTitle,
                getString(R.string.forum_add_members));
        bar.setTitleActionBarListener(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.forum_members_list)).setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ForumMembersProtocol protocol = ForumMembersProtocol.getMemberListProtocol(mForumId);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                if (code != 0) {
                    onException(code, e, -1);
                    return;
                }
                // The adapter is cleared only after a successful load, so a failed refresh keeps
                // the previous names.
                mAdapter.clear();
                for (String id : protocol.memberIds) {
                    // Names come from the local UserDao, one row per member id in the order the
                    // protocol returned.
                    mAdapter.add(UserDao.getUserNameById(id));
                }
            }
        });
        registerThread(thread);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else {
            // Any button other than LEFT opens the picker, with the flag extra set and the
            // school-wide scope.
            Intent intent = new Intent(this, ForumAddMembersActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.flag", true);
            intent.putExtra("com.brinotro.xdddev.yuan.String", mForumId);
            intent.putExtra("com.brinotro.xdddev.yuan.Type", ForumAddMembersActivity.TYPE_SCOPE_SCHOOL);
            startActivityForResultWithTitle(intent, BaseConstants.REQUEST_FORUM_ADD_MEMBER, curTitle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BaseConstants.REQUEST_FORUM_ADD_MEMBER && resultCode == Activity.RESULT_OK && data != null) {
            // Shows the number of members the picker reports as added, defaulting to 0 when the
            // extra is missing.
            activityToast.show(getString(R.string.forum_members_added,
                    data.getIntExtra("com.brinotro.xdddev.yuan.Int", 0)), Toast.LENGTH_SHORT);
        }
    }
}

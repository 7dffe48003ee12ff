/*
 * Shows the topics of one locally known forum, titled with the forum's current name. onResume
 * re-reads the forum from ForumDao and reloads topics on every return. This picks up a rename made
 * in ForumInfoActivity and skips the load if the forum is gone. When the info screen reports that
 * it deleted the forum, this screen passes that outcome up to its own caller and closes.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ForumDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Forum;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ForumProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 论坛的话题列表。右上角进群组信息；那里删除了论坛时，把删除的结果交给论坛列表。
 */
public class ForumTopicListActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Request code used only between this screen and ForumInfoActivity.
     */
    private static final int REQUEST_FORUM_INFO = 73;

    private String mForumId;
    private TitleActionBar mTitleBar;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_topic_list_activity);
        mForumId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        // The forum must already exist in ForumDao. An unknown or null id closes the screen at
        // once.
        if (mInitViewFail || ForumDao.getObject(mForumId) == null) {
            finish();
            return;
        }
        mTitleBar = (TitleActionBar) findViewById(R.id.forum_topic_title);
        // The middle title is left null here and filled in onResume from the forum's name.
        mTitleBar.setTitleActionBar(1, preTitle, preTitlePicId, null, getString(R.string.forum_info));
        mTitleBar.setTitleActionBarListener(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.forum_topic_list)).setAdapter(mAdapter);
        ((TextView) findViewById(R.id.forum_topic_empty)).setText(R.string.forum_topic_empty);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Forum forum = ForumDao.getObject(mForumId);
        if (forum == null) {
            // The forum may have been removed while another screen was on top. In that case no
            // title or request is made.
            return;
        }
        curTitle = forum.name;
        mTitleBar.setMiddleText(curTitle);
        final ForumProtocol protocol = ForumProtocol.getTopics(mForumId);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                if (code != 0) {
                    onException(code, e, -1);
                    return;
                }
                // Cleared only on success, so an error leaves the previous topics visible.
                mAdapter.clear();
                for (ForumProtocol.Topic t : protocol.topics) {
                    // Each row combines the sender's local display name with the topic text
                    // through one format string.
                    mAdapter.add(getString(R.string.forum_topic_item, UserDao.getUserNameById(t.senderId), t.text));
                }
                // Shows the empty message only when the loaded list has no topics.
                findViewById(R.id.forum_topic_empty).setVisibility(protocol.topics.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        registerThread(thread);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else {
            Intent intent = new Intent(this, ForumInfoActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.String", mForumId);
            startActivityForResultWithTitle(intent, REQUEST_FORUM_INFO, curTitle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 群组信息页以 boolean 报告删除，论坛列表按 String 读它
        if (requestCode == REQUEST_FORUM_INFO && resultCode == Activity.RESULT_OK && data != null
                && data.getBooleanExtra(ForumInfoActivity.EXTRA_DELETE_FORUM, false)) {
            // The same extra key is rewritten with the String value true, because the forum list
            // reads it as a String and not as a boolean.
            setResult(Activity.RESULT_OK, new Intent().putExtra(ForumInfoActivity.EXTRA_DELETE_FORUM, "true"));
            finish();
        }
    }
}

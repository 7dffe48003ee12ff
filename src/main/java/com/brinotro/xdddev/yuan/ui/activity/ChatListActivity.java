/*
 * Lists the locally stored chats with their names and unread badges. onCreate shows the stored
 * list at once with the empty hint hidden. Each onResume fetches chats from the server on a task
 * thread while the progress view is shown, and on success reloads from the local store with the
 * empty hint allowed. Tapping a row opens ChatEntryActivity by chat id, and the right title button
 * opens ChatWithActivity to start a new chat.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ChatDao;
import com.brinotro.xdddev.yuan.dao.ChatExtraDao;
import com.brinotro.xdddev.yuan.entity.Chat;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ChatProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.widget.ProgressView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表：本地存的会话，新的在前，显示名字和未读数（ChatExtraDao kind 1）。先显示本地的，每次回到
 * 这里从服务器取来再显示。点一行进聊天页面，右上角选人发起聊天。被移出的群仍在列表里，打开时显示被移出的提示。
 */
public class ChatListActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Replaced by each loadLocalChats; the adapter reads this field directly, so every replacement
     * is followed by notifyDataSetChanged.
     */
    private List<Chat> mChats = new ArrayList<Chat>();
    private ChatItemAdapter mAdapter;
    private ProgressView mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list_activity);
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.chat_list_title);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.chat_list_title);
        titleBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.chat_list_new));
        titleBar.setTitleActionBarListener(this);
        mProgressBar = (ProgressView) findViewById(R.id.progress_bar);
        mAdapter = new ChatItemAdapter();
        ListView list = (ListView) findViewById(R.id.chat_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ChatListActivity.this, ChatEntryActivity.class);
                // Every row opens by chat id with single_flag false, including single chats;
                // ChatEntryActivity then works from the chat id alone.
                intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", false);
                intent.putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", mChats.get(position).id);
                intent.putExtra("com.brinotro.xdd.chat_entry_activity.del_flag", false);
                intent.putExtra("com.brinotro.xdd.chat_entry_activity.talk_flag", true);
                startActivityWithTitle(intent);
            }
        });
        loadLocalChats(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mInitViewFail) {
            return;
        }
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(ChatProtocol.getChats(),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        // The progress view is closed on every outcome before the code is checked.
                        mProgressBar.close();
                        if (code == 0) {
                            loadLocalChats(true);
                        } else {
                            // A failed refresh keeps the list that is already shown and reports
                            // the code.
                            onException(code, e, -1);
                        }
                    }
                });
        mProgressBar.show();
        registerThread(thread);
    }

    /** 空列表的提示只在取过服务器之后显示 */
    private void loadLocalChats(boolean isRefresh) {
        mChats = ChatDao.listAll();
        mAdapter.notifyDataSetChanged();
        // For example, an empty store on the first display leaves the hint hidden; after a
        // successful fetch that still finds no chats, the hint appears.
        findViewById(R.id.chat_list_empty).setVisibility(mChats.isEmpty() && isRefresh ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if (button == TitleActionBar.TitleButton.RIGHT) {
            // 选人发起聊天
            Intent intent = new Intent(this, ChatWithActivity.class);
            // ChatWithActivity is opened in its initiate mode.
            intent.putExtra("com.brinotro.xdddev.yuan.Type", ChatWithActivity.UI_TYPE_INITIATE);
            startActivityWithTitle(intent);
        }
    }

    private class ChatItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mChats.size();
        }

        @Override
        public Object getItem(int position) {
            return mChats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView != null ? convertView : LayoutInflater.from(ChatListActivity.this)
                    .inflate(R.layout.chat_list_item, parent, false);
            Chat chat = mChats.get(position);
            // The name rule is shared with the chat page; a null name, as for a single chat whose
            // other member is unknown, is shown blank.
            String name = ChatEntryActivity.chatName(ChatListActivity.this, chat);
            ((TextView) item.findViewById(R.id.chat_list_item_name)).setText(name == null ? "" : name);
            int unread = ChatExtraDao.getUnread(chat.id);
            TextView badge = (TextView) item.findViewById(R.id.chat_list_item_unread);
            // The badge is hidden for zero or negative counts; a count of 3 shows "3".
            badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            badge.setText(unread > 0 ? String.valueOf(unread) : "");
            return item;
        }
    }
}

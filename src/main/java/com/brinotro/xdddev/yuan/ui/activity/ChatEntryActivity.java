/*
 * Chat page for a single chat with another user or for a group chat, identified by mChatId and,
 * for a single chat, also by mUserId. Messages are always shown from the local store through
 * loadLocalEntries. onResume fetches the entries, plus the chat detail when the chat is missing
 * locally, on a task thread and then reloads the title and list. send does the same after posting
 * a message. A 403 from either path records a kicked entry locally, which disables input. The
 * settings page result can close this page, reload it after a removal, or switch it to another
 * chat id.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ChatDao;
import com.brinotro.xdddev.yuan.dao.ChatEntryDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Chat;
import com.brinotro.xdddev.yuan.entity.ChatEntry;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ChatProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页面：单聊（single_user_id，还没有会话时第一条消息发出前由服务器建立）或群聊（chat_id）。
 * 消息从服务器取来存入本地再显示；右上角进聊天设置，设置页返回 "close"（已删除）时关闭，
 * "forbid"（已被移出）时显示提示、不能再发，返回新会话id（单聊加人另建的群）时改为显示新群。
 */
public class ChatEntryActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Request code checked in onActivityResult to pick out results from the settings page.
     */
    private static final int REQUEST_CHAT_SETTING = 35;

    /**
     * Null for a single chat that has no conversation yet; the first send fills it on the task
     * thread.
     */
    private String mChatId;
    private String mUserId;
    private TitleActionBar mTitleBar;
    private EditText mInput;
    private Button mSend;
    /**
     * Replaced as a whole by loadLocalEntries; the adapter reads this field on every call, so each
     * replacement is followed by a notify.
     */
    private List<ChatEntry> mEntries = new ArrayList<ChatEntry>();
    private EntryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_entry_activity);
        if (mInitViewFail) {
            return;
        }
        if (getIntent().getBooleanExtra("com.brinotro.xdd.chat_entry_activity.single_flag", false)) {
            mUserId = getIntent().getStringExtra("com.brinotro.xdd.chat_entry_activity.single_user_id");
            // A single chat reuses any stored conversation with that user; if there is none,
            // mChatId stays null until the first message is sent.
            Chat chat = mUserId == null ? null : ChatDao.getChatByUserId(mUserId);
            mChatId = chat == null ? null : chat.id;
        } else {
            mChatId = getIntent().getStringExtra("com.brinotro.xdd.chat_entry_activity.chat_id");
        }
        // At least one of the two ids is needed to show or send anything.
        if (mChatId == null && mUserId == null) {
            finish();
            return;
        }
        mTitleBar = (TitleActionBar) findViewById(R.id.chat_entry_title);
        mTitleBar.setTitleActionBar(1, getString(R.string.common_back), preTitlePicId, null,
                getString(R.string.chat_entry_settings));
        mTitleBar.setTitleActionBarListener(this);
        mAdapter = new EntryAdapter();
        ((ListView) findViewById(R.id.chat_entry_list)).setAdapter(mAdapter);
        mInput = (EditText) findViewById(R.id.chat_entry_input);
        mSend = (Button) findViewById(R.id.chat_entry_send);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        updateTitle();
        loadLocalEntries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no chat id there is nothing to fetch yet; send creates the chat.
        if (mInitViewFail || mChatId == null) {
            return;
        }
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
                    @Override
                    public void execute() throws Exception {
                        ChatProtocol.getChatEntries(mChatId).execute();
                        // 本地还没有的会话（如从推送通知打开）取来存下，标题和设置才有
                        if (ChatDao.getChatByID(mChatId) == null) {
                            ChatProtocol.getChatDetail(mChatId).execute();
                        }
                    }
                }, new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        if (code == 0) {
                            updateTitle();
                            loadLocalEntries();
                        } else if (code == 403) {
                            kicked();
                        } else {
                            onException(code, e, -1);
                        }
                    }
                });
        registerThread(thread);
    }

    /** 单聊以对方的姓名为标题，其他为会话的名字 */
    private void updateTitle() {
        Chat chat = ChatDao.getChatByID(mChatId);
        String name = null;
        // For a single chat, or a chat not stored yet, with a known user, the title is that user's
        // name; otherwise it is the chat name. A null name falls back to preTitle.
        if ((chat == null || chat.type == 0) && mUserId != null) {
            User other = UserDao.getUserByID(mUserId);
            name = other == null ? null : other.getFullName();
        } else if (chat != null) {
            name = chatName(this, chat);
        }
        curTitle = name == null ? preTitle : name;
        mTitleBar.setMiddleText(curTitle);
    }

    /** 会话的名字：单聊为对方的姓名（不知道对方时为 null），群聊为群名，没有群名时为“群聊(人数)” */
    static String chatName(Context context, Chat chat) {
        // Type 0 is a single chat. For example, a group with an empty name and 5 members gets the
        // group title string formatted with 5.
        if (chat.type == 0) {
            User other = chat.getOther();
            return other == null ? null : other.getFullName();
        }
        return chat.name != null && chat.name.length() > 0 ? chat.name
                : context.getString(R.string.chat_entry_group_title, chat.members.size());
    }

    private void loadLocalEntries() {
        mEntries = mChatId == null ? new ArrayList<ChatEntry>() : ChatEntryDao.getChatEntriesByChatId(mChatId);
        boolean kicked = false;
        // One kicked entry anywhere in the list is enough to disable sending.
        for (ChatEntry entry : mEntries) {
            kicked |= entry.kicked;
        }
        // 被移出后不能再发消息
        mSend.setEnabled(!kicked);
        mInput.setEnabled(!kicked);
        mAdapter.notifyDataSetChanged();
    }

    private void kicked() {
        Chat chat = ChatDao.getChatByID(mChatId);
        // The kicked entry is stored with the chat owner's id, or null when the chat is not stored
        // locally, and then the list is reloaded from the store.
        ChatEntryDao.insertKickedChatEntry(mChatId, chat == null ? null : chat.ownerId);
        loadLocalEntries();
    }

    private void send() {
        // Input is trimmed, and blank input sends nothing.
        final String text = mInput.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                // On the first message of a new single chat, the server is asked for the single
                // chat, and its id is kept for this send and for later ones.
                if (mChatId == null) {
                    ChatProtocol single = ChatProtocol.getSingleChat(mUserId);
                    single.execute();
                    mChatId = single.getChatId();
                }
                ChatProtocol.sendChatEntry(mChatId, text).execute();
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();
                if (code == 0) {
                    mInput.setText("");
                    loadLocalEntries();
                } else if (code == 403) {
                    kicked();
                } else if (code != 50000) {
                    activityToast.show(R.string.chat_entry_send_failed, Toast.LENGTH_LONG);
                }
            }
        });
        registerThread(thread);
        startProgressBar(R.string.common_processing, thread);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if (button == TitleActionBar.TitleButton.RIGHT) {
            // 群聊按会话id打开设置，单聊按对方的用户id（设置页加人时另建新群，单聊保留）
            Chat chat = ChatDao.getChatByID(mChatId);
            // The stored chat type decides whether this is a single chat; with no stored chat, it
            // counts as single only when there is no chat id.
            boolean single = chat == null ? mChatId == null : chat.type == 0;
            // A single chat needs a user id, either mUserId or the chat's other member; without
            // one, settings are not opened.
            if (single && mUserId == null && chat.getOther() == null) {
                return;
            }
            Intent intent = new Intent(this, ChatSettingActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.flag", single);
            // The String extra carries the chat id for a group, or the other user's id for a
            // single chat.
            intent.putExtra("com.brinotro.xdddev.yuan.String", !single ? mChatId : mUserId != null ? mUserId : chat.getOther().id);
            startActivityForResultWithTitle(intent, REQUEST_CHAT_SETTING, curTitle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CHAT_SETTING || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String result = data.getStringExtra("com.brinotro.xdddev.yuan.String");
        // "close" finishes the page, "forbid" reloads to show the kicked state, and a new non-null
        // id switches the page to that chat and drops the user id. Anything else, such as the same
        // id or null, only refreshes the title.
        if ("close".equals(result)) {
            finish();
        } else if ("forbid".equals(result)) {
            loadLocalEntries();
        } else if (result != null && !result.equals(mChatId)) {
            // 单聊加了人，成了新的群
            mChatId = result;
            mUserId = null;
            updateTitle();
            loadLocalEntries();
        } else {
            updateTitle();
        }
    }

    private class EntryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : LayoutInflater.from(ChatEntryActivity.this)
                    .inflate(R.layout.chat_entry_item, parent, false);
            ChatEntry entry = mEntries.get(position);
            // A null sender gives a blank name. Kicked entries hide the name row and show the
            // kicked string formatted with the sender's name.
            String sender = entry.senderId == null ? "" : UserDao.getUserByID(entry.senderId).getFullName();
            ((TextView) v.findViewById(R.id.chat_entry_item_name)).setText(entry.kicked ? "" : sender);
            ((TextView) v.findViewById(R.id.chat_entry_item_text)).setText(entry.kicked
                    ? getString(R.string.chat_entry_kicked, sender) : entry.text);
            return v;
        }
    }
}

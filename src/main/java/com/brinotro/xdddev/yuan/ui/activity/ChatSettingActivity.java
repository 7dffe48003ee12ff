/*
 * Settings screen for one chat, opened either for a single user or for a chat id passed in the
 * intent extras. onCreate reads those extras, picks the title and the member-editing mode, and
 * binds the views. onResume then rereads the chat from ChatDao, asks the server for chat details
 * on the first visit, or fetches the user. Server calls for members, delete, rename, member
 * removal, details and the user fetch run through TaskUtil, and their callbacks reread the local
 * data to redraw members, title and buttons. These paths share mChat, mChatId and mIsFirst, and
 * results reach the caller as a "close", "forbid" or chat id string extra.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ChatDao;
import com.brinotro.xdddev.yuan.dao.ChatEntryDao;
import com.brinotro.xdddev.yuan.dao.ChatExtraDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Chat;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ChatProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.widget.KAlertDialog;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.brinotro.xdddev.yuan.views.helpers.MemberEdit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The left title button goes through onActionButtonClicked into onBackPressed, so it gets the same
 * rename check as the system back key.
 */
public class ChatSettingActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Stays true until the first load finishes. onResume uses it to ask the server for details
     * only once and to reread the local database after that. updateChatMembers also waits for it
     * before showing the empty-members text.
     */
    private boolean mIsFirst = true;
    private boolean mIsUser = false;//标记是用户还是群组或班级
    /**
     * A copy of mIsUser taken at creation. onActivityResult can change mIsUser but never this
     * copy, so back and rename still report the chat id to the caller in user mode.
     */
    private boolean mIsUserBack = false;
    /**
     * Stays null in user mode when no one-to-one chat exists yet. Every server action that needs
     * it checks for null first.
     */
    private String mChatId;
    private Chat mChat;
    private User mUser;
    private String userId;
    private View mEditView;
    private EditText mEditName;
    private Button btn_delete;
    private TitleActionBar mTitleActionBar;
    private ScrollView mScrollView;
    private ViewGroup mMembersViewGroup;
    private MemberEdit mMemberEditHelper;
    private TextView tvMemberEmpty;
    public Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_setting_activity);
        // If the base class reports that the view setup failed, nothing else is read or bound.
        if (mInitViewFail) {
            return;
        }
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The flag decides how the String extra is read: true means it is a user id, false
            // means it is a chat id.
            mIsUser = b.getBoolean("com.brinotro.xdddev.yuan.flag");
            if (mIsUser) {
                mIsUserBack = mIsUser;
                userId = b.getString("com.brinotro.xdddev.yuan.String");
                mUser = UserDao.getUserByID(userId);
                // An existing one-to-one with this user is loaded too, so its record can be cleared.
                // "+" still starts a new group from the user.
                mChat = ChatDao.getChatByUserId(userId);
                // With no existing chat, mChatId stays null, so onResume takes its user branch
                // instead of loading chat details.
                mChatId = mChat == null ? null : mChat.id;
            } else {
                mChatId = b.getString("com.brinotro.xdddev.yuan.String");
                mChat = ChatDao.getChatByID(mChatId);
                // A chat id with no local record closes the screen at once, because every later
                // step reads mChat.
                if (mChat == null) {
                    finish();
                    return;
                }

            }
        }

        // Class and staff chats, chats of other types and a missing chat all get the plain title.
        // Only type 1 chats add a member count: with 5 members, the people string is formatted
        // with 5 and appended.
        if (isSystemChat()) {
            super.curTitle = this.getResources().getString(R.string.chat_setting_title);
        } else if (mChat != null && mChat.type == 1) {
            super.curTitle = this.getResources().getString(R.string.chat_setting_title)
                    + String.format(this.getResources().getString(R.string.chat_setting_title_people),
                            mChat.getMembers().size());
        } else {
            super.curTitle = this.getResources().getString(R.string.chat_setting_title);
        }
        mTitleActionBar = (TitleActionBar) findViewById(R.id.chat_setting_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3,
                getResources().getString(R.string.common_back), preTitlePicId, curTitle, null);

        // The edit mode is 1 for class or staff chats, 3 when the current account owns the chat
        // and 2 otherwise. For example, a group whose ownerId equals the current user id gets 3.
        // What each value does is up to MemberEdit.
        int editType = 2;
        if (isSystemChat()) {
            editType = 1;
        } else if (mChat != null && mChat.ownerId != null
                && mChat.ownerId.equals(AccountDao.getCurrentUserId())) {
            editType = 3;
        }

        mMembersViewGroup = (ViewGroup) findViewById(R.id.rl_members);
        mMemberEditHelper = new MemberEdit(this, this, mMembersViewGroup, editType);
        tvMemberEmpty = (TextView) findViewById(R.id.tv_chat_member_empty);

        // The listeners set up here call into mMemberEditHelper, which is created just above.
        setViews();

        // System chats start with the member grid hidden. Members stored locally are drawn first,
        // then refreshed from the server; updateChatMembers shows the grid again once there are
        // any.
        if (isSystemChat()) {
            mMembersViewGroup.setVisibility(View.GONE);
            if (mChatId != null) {
                // The chat is reread just before drawing so the member list comes from the current
                // record.
                mChat = ChatDao.getChatByID(mChatId);
                updateChatMembers();
            }
            downloadChatMembers();
        }
    }

    /**
     * There are four paths. A known chat after the first load is reread locally. A known chat on
     * the first visit is loaded from the server. User mode with no cached user fetches that user.
     * Any other case draws the single cached user.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (mChatId != null) {
            // On a later resume the local record is reread, so changes stored while this screen
            // was hidden show up in the members, the edit mode and the title.
            if (mIsFirst == false) {
                mChat = ChatDao.getChatByID(mChatId);
                if (mChat != null) {
                    int editType = 2;
                    if (isSystemChat()) {
                        editType = 1;
                    } else if (mChat != null && mChat.ownerId != null
                            && mChat.ownerId.equals(AccountDao.getCurrentUserId())) {
                        editType = 3;
                    }

                    mMemberEditHelper.setEditType(editType);

                    // Type 0 is a one-to-one chat: the grid shows only the other party from
                    // getOther(). Every other type shows the full member list.
                    if (mChat.type == 0) {
                        List<User> users = new ArrayList<User>();
                        User user = mChat.getOther();
                        users.add(user);
                        mMemberEditHelper.populateMembersView(users);
                    } else {
                        mMemberEditHelper.populateMembersView(mChat.getMembers());
                    }
                }

                // A type 1 chat with no members returns here, leaving the title and the name and
                // delete views as they were.
                if (mChat != null && mChat.type == 1) {
                    if (mChat.getMembers() != null && mChat.getMembers().size() > 0) {
                        super.curTitle = this.getResources().getString(R.string.chat_setting_title)
                                + String.format(this.getResources()
                                        .getString(R.string.chat_setting_title_people),
                                        mChat.getMembers().size());
                    } else {
                        return;
                    }
                } else {
                    super.curTitle = this.getResources().getString(R.string.chat_setting_title);
                }
                mTitleActionBar.setMiddleText(curTitle);
                updateViews();
                mIsFirst = false;
            } else {
                // First visit with a chat id: details come from the server, and that callback
                // clears mIsFirst.
                getChatDetails();
            }

        } else if (mIsUser && mUser == null) {
            getUser_2();
        } else {
            List<User> users = new ArrayList<User>();
            users.add(mUser);
            mMemberEditHelper.populateMembersView(users);
            updateViews();
            mIsFirst = false;
        }

    }

    @Override
    public void onBackPressed() {

        // With no chat, or a one-to-one, class or staff chat, the screen leaves at once. Otherwise
        // the edited name is compared with the stored one, with a null name counted as empty. For
        // example, a stored null and an empty field match, so no request is sent. A different name
        // starts a rename whose callback finishes the screen, so back does not leave yet.
        if (mChat == null || mChat.type == 0 || mChat.isClassChat()
                || mChat.isStaffChat()) {
            super.onBackPressed();
        } else {
            final String newname = mEditName.getText().toString();
            if (newname != null && !newname.equals(mChat.name == null ? "" : mChat.name)) {
                modifyChatName(newname);
            } else {
                // In user mode the caller gets the chat id, with RESULT_OK when a chat exists and
                // RESULT_CANCELED when none does.
                if (mIsUserBack) {
                    Intent intent = new Intent();
                    intent.putExtra("com.brinotro.xdddev.yuan.String", mChatId);
                    if (mChatId != null) {
                        this.setResult(Activity.RESULT_OK, intent);
                    } else {
                        this.setResult(Activity.RESULT_CANCELED, intent);
                    }
                }

                super.onBackPressed();
            }
        }
    }

    /**
     * True only for a loaded chat that is a class or staff chat; false when mChat is null.
     */
    private boolean isSystemChat() {

        return mChat != null && (mChat.isClassChat() || mChat.isStaffChat());
    }

    private void setViews() {

        mEditView = findViewById(R.id.ll_edit_name);
        // Touching the name row closes the member delete view. Returning false lets the touch
        // still reach the row's children.
        mEditView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mMemberEditHelper != null) {
                    mMemberEditHelper.hideDeleteView();
                }
                return false;
            }
        });

        View v = findViewById(R.id.settings_chat_name);
        TextView tvTitle = (TextView) v.findViewById(R.id.setting_key);
        tvTitle.setText(R.string.chat_setting_name);
        mEditName = (EditText) v.findViewById(R.id.setting_edit_value);
        // Gaining or losing focus on the name field both close the member delete view.
        mEditName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (mMemberEditHelper != null) {
                    mMemberEditHelper.hideDeleteView();
                }
            }
        });

        btn_delete = (Button) findViewById(R.id.btn_delete_chat);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startDeleteDialog();
            }
        });

        // The custom listener tells taps from drags, so only a tap on the content closes the
        // delete view.
        mScrollView = (ScrollView) findViewById(R.id.chat_setting_content);
        mScrollView.setOnTouchListener(new ScrollViewOnTouchListener());
    }

    /**
     * The name row shows only for a loaded chat that is neither type 0 nor a system chat. A stored
     * name is handed with the field to EmotionManager.dealContent; a null or empty name shows the
     * default hint instead. The delete button is hidden with no chat or for system chats.
     * Otherwise it reads "clear record" for type 0 and "delete chat" for other types.
     */
    private void updateViews() {

        if (mChat == null || mChat.type == 0) {
            mEditView.setVisibility(View.GONE);
        } else if (isSystemChat()) {
            mEditView.setVisibility(View.GONE);
        } else {
            mEditView.setVisibility(View.VISIBLE);
            if (mChat.name != null && mChat.name.length() > 0) {
                EmotionManager.dealContent(mEditName, mChat.name);
            } else {
                mEditName.setHint(R.string.chat_setting_name_default);
            }
        }

        if (mChat == null) {
            btn_delete.setVisibility(View.GONE);
        } else if (isSystemChat()) {
            btn_delete.setVisibility(View.GONE);
        } else {
            btn_delete.setVisibility(View.VISIBLE);
            if (mChat.type == 0) {
                btn_delete.setText(R.string.chat_setting_clean_record);
            } else {
                btn_delete.setText(R.string.chat_setting_delete_chat);
            }
        }
    }

    /**
     * With no chat nothing happens. Type 0 asks to confirm clearing the record; other types show
     * the delete-chat tip. Confirming runs deleteChat, and cancelling also closes the member
     * delete view.
     */
    private void startDeleteDialog() {

        if (mChat != null) {
            int messageString = R.string.chat_setting_delete_chat_tip;
            if (mChat.type == 0) {
                messageString = R.string.chat_setting_confirm_clean_record;
            }
            KAlertDialog.Builder builder = new KAlertDialog.Builder(this);

            builder.setMessage(messageString)
                    .setNeutralButton(R.string.common_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            deleteChat();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            if (mMemberEditHelper != null) {
                                mMemberEditHelper.hideDeleteView();
                            }
                        }
                    }).show();
        }

    }

    /**
     * Hides the keyboard shown for the name field's window, but only when the input method manager
     * reports it is active.
     */
    public void hideSoftKeypad() {

        if (mEditView != null) {
            InputMethodManager imm = (InputMethodManager) mEditName.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {

        // Only the left button is handled. Other buttons are ignored.
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request 34 is the one started by startChatWithActivity. updateViews runs for any
        // RESULT_OK, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 34:
                    if (intent != null) {
                        String result = intent.getStringExtra("com.brinotro.xdddev.yuan.String");
                        // "forbid" is passed on to this screen's own caller, and the screen
                        // closes. Any other string is taken as a chat id and becomes the current
                        // chat.
                        if (result.equals("forbid")) {
                            Intent intent2 = new Intent();
                            intent2.putExtra("com.brinotro.xdddev.yuan.String", "forbid");
                            this.setResult(Activity.RESULT_OK, intent2);
                            this.finish();
                            break;
                        } else {
                            mChatId = result;
                        }

                        mChat = ChatDao.getChatByID(mChatId);
                        // User mode now follows the returned chat: only a type 0 chat keeps it on,
                        // so startChatWithActivity sends a user id only for one-to-one chats.
                        mIsUser = mChat.type == 0;
                    }
                    break;
                default:
                    break;
            }
            updateViews();
        }
    }

    /**
     * Opens ChatWithActivity with Type 2. In user mode it passes the user id with flag true;
     * otherwise it passes the chat id with flag false. The result returns under request 34.
     */
    public void startChatWithActivity() {

        Intent intent = new Intent(this, ChatWithActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", 2);

        if (mIsUser) {
            intent.putExtra("com.brinotro.xdddev.yuan.String", mUser.id);
            intent.putExtra("com.brinotro.xdddev.yuan.flag", true);
        } else {
            intent.putExtra("com.brinotro.xdddev.yuan.String", mChatId);
            intent.putExtra("com.brinotro.xdddev.yuan.flag", false);
        }
        startActivityForResultWithTitle(intent, 34,
                curTitle);
    }

    /**
     * If the chat has members, the grid is shown, the empty text hidden and the title updated with
     * the count. With 12 members, the people string is formatted with 12. With no members, the
     * empty text replaces the grid, but only once the first load is done.
     */
    private void updateChatMembers() {

        if (mChat != null) {
            List<User> users = mChat.getMembers();
            if (users != null && users.size() > 0) {
                mMembersViewGroup.setVisibility(View.VISIBLE);
                tvMemberEmpty.setVisibility(View.GONE);

                mMemberEditHelper.populateMembersView(users);
                curTitle = this.getResources().getString(R.string.chat_setting_title)
                        + String.format(this.getResources()
                                .getString(R.string.chat_setting_title_people),
                                users.size());
                mTitleActionBar.setMiddleText(curTitle);
            } else {
                if (mIsFirst == false) {
                    mMembersViewGroup.setVisibility(View.GONE);
                    tvMemberEmpty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Result type 0 means success, and only then is the chat reread. updateChatMembers runs on
     * every outcome, so a failure still redraws from the record already held.
     */
    private void downloadChatMembers() {

        ChatProtocol protocol = ChatProtocol.getChatMember(mChatId);
        TaskUtil.TaskThread mThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int type, XddException e) {

                closeProgressBar();
                if (type == 0) {
                    mChat = ChatDao.getChatByID(mChatId);
                }
                updateChatMembers();
            }
        });
        // The thread is registered with the base activity and handed to the progress bar started
        // just after.
        registerThread(mThread);
        startProgressBar(R.string.common_processing, mThread);
    }

    private void deleteChat() {

        ChatProtocol protocol = ChatProtocol.deleteChat(mChatId);
        TaskUtil.TaskThread mThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int type, XddException e) {

                closeProgressBar();

                // Local data is removed only after the server answers. A 403 gets the same cleanup
                // as success: the chat row, its entries and its ChatExtra records under 1 and 2
                // are removed. The caller then gets "close" with RESULT_OK. Any other code just
                // closes the progress bar and keeps the screen open.
                if (type == 0) {
                    ChatDao.deleteChatById(mChatId);
                    ChatEntryDao.deleteChatEntryByChatId(mChatId);
                    ChatExtraDao.removeByChatId(mChatId, 1);
                    ChatExtraDao.removeByChatId(mChatId, 2);

                    Intent intent = new Intent();
                    intent.putExtra("com.brinotro.xdddev.yuan.String", "close");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (type == 403) {
                    ChatDao.deleteChatById(mChatId);
                    ChatEntryDao.deleteChatEntryByChatId(mChatId);
                    ChatExtraDao.removeByChatId(mChatId, 1);
                    ChatExtraDao.removeByChatId(mChatId, 2);

                    Intent intent = new Intent();
                    intent.putExtra("com.brinotro.xdddev.yuan.String", "close");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        registerThread(mThread);
        startProgressBar(R.string.common_net_delete, mThread);

    }

    /**
     * Does nothing without a chat id. On success the chat is reread, members are redrawn and the
     * title is rebuilt with the new count for type 1 chats. The progress bar is closed on both
     * outcomes, after the redraw on success.
     */
    public void deleteChatMember(String id) {

        if (mChatId != null) {
            ChatProtocol protocol = ChatProtocol.deleteChatMember(mChatId, id);
            TaskUtil.TaskThread mThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int type, XddException e) {

                    if (type == 0) {

                        mChat = ChatDao.getChatByID(mChatId);

                        if (mChat != null) {
                            mMemberEditHelper.populateMembersView(mChat.getMembers());
                        }
                        closeProgressBar();

                        if (mChat != null && mChat.type == 1) {
                            curTitle = ChatSettingActivity.this.getResources()
                                    .getString(R.string.chat_setting_title)
                                    + String.format(ChatSettingActivity.this.getResources()
                                            .getString(R.string.chat_setting_title_people),
                                            mChat.getMembers().size());
                        } else {
                            curTitle = ChatSettingActivity.this.getResources().getString(
                                    R.string.chat_setting_title);
                        }
                        mTitleActionBar.setMiddleText(curTitle);
                    } else {
                        closeProgressBar();
                    }

                }
            });
            registerThread(mThread);
            startProgressBar(R.string.common_net_delete, mThread);
        }

    }

    /**
     * Started only from onBackPressed. On success the field's text, read again when the callback
     * runs, is saved into mChat and ChatDao; in user mode the chat id goes back to the caller. On
     * 403 the caller gets "forbid" and a kicked entry is stored with the chat's owner id. The
     * screen finishes on every outcome, which completes the back press.
     */
    private void modifyChatName(String newname) {

        if (mChatId != null) {

            ChatProtocol protocol = ChatProtocol.modifyChatName(mChatId, newname);
            TaskUtil.TaskThread mThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int type, XddException e) {
                    closeProgressBar();

                    if (type == 0) {
                        mChat.name = mEditName.getText().toString();
                        ChatDao.update(mChat);
                        if (mIsUserBack) {
                            Intent intent = new Intent();
                            intent.putExtra("com.brinotro.xdddev.yuan.String", mChatId);
                            if (mChatId != null) {
                                ChatSettingActivity.this.setResult(Activity.RESULT_OK, intent);
                            }
                        }
                    } else if (type == 403) {
                        Intent intent2 = new Intent();
                        intent2.putExtra("com.brinotro.xdddev.yuan.String", "forbid");
                        ChatSettingActivity.this.setResult(Activity.RESULT_OK, intent2);
                        ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
                    }
                    finish();
                }
            });
            registerThread(mThread);
            startProgressBar(R.string.chat_setting_saving_settings, mThread);
        }

    }

    /**
     * A 403 stores a kicked entry, returns "forbid" and closes the screen. Any other result
     * rereads the local chat and draws it like onResume does: the other party for type 0, all
     * members otherwise. It then clears mIsFirst and refreshes the views.
     */
    private void getChatDetails() {

        if (mChatId != null) {
            ChatProtocol protocol = ChatProtocol.getChatDetail(mChatId);
            TaskUtil.TaskThread mThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int type, XddException e) {
                    closeProgressBar();
                    if (type == 403) {
                        ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
                        Intent intent = new Intent();
                        intent.putExtra("com.brinotro.xdddev.yuan.String", "forbid");
                        ChatSettingActivity.this.setResult(Activity.RESULT_OK, intent);
                        ChatSettingActivity.this.finish();
                    } else {
                        mChat = ChatDao.getChatByID(mChatId);
                        if (mChat != null) {
                            if (mChat.type == 0) {
                                List<User> users = new ArrayList<User>();
                                User user = mChat.getOther();
                                users.add(user);
                                mMemberEditHelper.populateMembersView(users);
                            } else {
                                mMemberEditHelper.populateMembersView(mChat.getMembers());
                            }
                        }

                        mIsFirst = false;
                        updateViews();
                    }
                }
            });
            registerThread(mThread);
        }

    }

    /**
     * Marks a gesture as a drag once the finger moves 6 px or more on either axis from where it
     * went down. Only a release without a drag closes the member delete view.
     */
    private class ScrollViewOnTouchListener implements View.OnTouchListener {

        private final int NONE = 0;
        private final int DRAG = 1;
        /**
         * The mode is reset on every down and up, so each gesture is judged on its own.
         */
        int mode = NONE;
        int mStartX = 0;
        int mStartY = 0;

        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mode = NONE;
                    mStartX = (int) event.getX();
                    mStartY = (int) event.getY();
                }
                    break;
                case MotionEvent.ACTION_UP:
                    // a tap (no drag) hides the member delete view
                    if (mode == NONE) {
                        if (mMemberEditHelper != null) {
                            mMemberEditHelper.hideDeleteView();
                        }
                    }
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    int sX = (int) event.getX();
                    int sY = (int) event.getY();
                    // For example, a down at (100,200) and a move to (104,205) stay a tap. A move
                    // to (106,200) gives a difference of 6, which is not below 6, so it becomes
                    // DRAG.
                    if (Math.abs(sX - mStartX) < 6 && Math.abs(sY - mStartY) < 6) {

                    } else {
                        mode = DRAG;
                    }
                }
                    break;
            }
            // Returning false leaves normal scrolling to the ScrollView.
            return false;
        }
    }

    /**
     * Wraps UserProtocol.fetchUsers for the single userId in an AbstractTask. On success the user
     * is reread from UserDao; on failure the earlier mUser is kept. Either way that one user is
     * drawn, the views are refreshed and the first load is marked done.
     */
    private void getUser_2() {

        TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {

                Set<String> ids = new HashSet<String>();
                ids.add(userId);
                UserProtocol.fetchUsers(ids, false);
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int type, XddException e) {
                closeProgressBar();
                List<User> users = new ArrayList<User>();
                if (type == 0) {
                    mUser = UserDao.getUserByID(userId);
                }
                users.add(mUser);
                mMemberEditHelper.populateMembersView(users);
                updateViews();
                mIsFirst = false;
            }
        });
    }
}

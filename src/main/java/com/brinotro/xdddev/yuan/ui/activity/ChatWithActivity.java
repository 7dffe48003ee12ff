/*
 * Lets the user pick people to start a chat or to add to an existing chat or one-to-one
 * conversation, using a two-level contact list. The first level lists schools and class entries.
 * Tapping one switches to a second level of that school's staff or that class's parents, fetched
 * from the server and then built from local data by the background TLoadData task. Picked people
 * collect in a horizontal grid whose contents drive mSelectedIds and the confirm button.
 * Confirming opens a one-to-one chat, creates a chat through NewChatThread, or adds members
 * through ChatProtocol. Back at the second level returns to the first level instead of closing.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ChatDao;
import com.brinotro.xdddev.yuan.dao.ChatEntryDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Chat;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ChatProtocol;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ChatWithAdapter;
import com.brinotro.xdddev.yuan.ui.adapter.ChatWithSelectedAdapter;
import com.brinotro.xdddev.yuan.util.ToastTextUtil;
import com.brinotro.xdddev.yuan.util.ViewUtils;
import com.brinotro.xdddev.yuan.views.LettersSelectionBar;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The title bar's left button is routed to onBackPressed through onActionButtonClicked, and the
 * letter index bar jumps the list through onLetterSelected and onLetterUp.
 */
public class ChatWithActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener, LettersSelectionBar.OnLetterSelectedListener {

    private TitleActionBar mTitleActionBar;
    
    /**
     * Bundle keys that onSaveInstanceState writes (selection, mode, level, single-user flag, and
     * the user or chat id) and that onRestoreInstanceState reads back.
     */
    private final String KEY_CHAT_WITH_SELECTED_IDS = "ChatWithActivity.Selected_Id";
    private final String KEY_CHAT_WITH_UI_TYPE = "ChatWithActivity.ui.type";
    private final String KEY_CHAT_WITH_UI_STATE = "ChatWithActivity.ui.state";
    private final String KEY_CHAT_WITH_SINGLE_FLAG = "ChatWithActivity.single.flag";
    private final String KEY_CHAT_WITH_STRING = "ChatWithActivity.string";
    
    /**
     * Screen modes, read from the "com.brinotro.xdddev.yuan.Type" extra with INITIATE as the
     * default. ADD works against an existing chat or a single user named by the string extra.
     */
    public static final int UI_TYPE_INITIATE = 1;
    public static final int UI_TYPE_ADD = 2;
    
    private ListView mListView;
    private ChatWithAdapter mChatWithAdapter;
    private TextView mTextListEmpty;
    
    /**
     * Users that stand for classes on the first level. Each class is represented by the user whose
     * id is its userId; loadClassList fills this.
     */
    private List<User> mClassUsers = new ArrayList<User>();
    /**
     * Schools offered on the first level for browsing staff. loadSchoolList fills this, and it
     * stays empty for non-staff profiles.
     */
    private List<School> mBranchSchools = new ArrayList<School>();
    
    /**
     * School whose staff the second level lists. It starts as the profile's current school and is
     * replaced by the id of the tapped school row.
     */
    private String mCurrentSchoolId;
    /**
     * Ids of the picked users, passed to the adapter so rows show as checked. loadSelectedData
     * rebuilds it from the grid before each level change, and it is kept across recreation through
     * the saved bundle.
     */
    private List<String> mSelectedIds = new ArrayList<String>();
    
    /**
     * Class whose parents the second level lists, set from the tapped class row.
     */
    private String mSelectGroupId;
    private LettersSelectionBar letterIndexBar;
    /**
     * Existing chat being extended in ADD mode; it is also handed back to the caller when the
     * screen is left from the first level.
     */
    private String mChatId;
    /**
     * Written by NewChatThread on its task thread and read by newChat's completion; it may be null
     * if the protocol returned no id.
     */
    private String mNewChatId;
    
    // add btn
    private Button btn_sure;
    
    /**
     * In ADD mode exactly one of mUser (single-user conversation) or mChat (existing group chat)
     * is looked up, chosen by mIsUser.
     */
    private User mUser;
    private Chat mChat;
    /**
     * mIsStaff picks which list the second level loads. mFetchedStaff records a successful staff
     * download, after which staff lists are read from local data only.
     */
    private boolean mIsStaff = false;
    private boolean mFetchedStaff = false;
    private Profile mProfile;

    // specify the managing type of contacts
    private int mType = UI_TYPE_INITIATE;
    /**
     * Only meaningful in ADD mode: true means the string extra is a user id, false means it is a
     * chat id.
     */
    private boolean mIsUser;
    
    private enum UI_State{
        STATE_FIRST, STATE_SECOND
    }
    // mState is first, mChatWithAdapter load all school and class data.
    // mState is second, mChatWithAdapter load all staff or group members
    private UI_State mState = UI_State.STATE_FIRST;
    
    /**
     * Horizontal grid of picked people. updateHorizontalGridView sizes its container so the scroll
     * view can scroll through all entries in one row.
     */
    private ChatWithSelectedAdapter mSelectedAdapter;
    private GridView mHorizontalListView;
    private HorizontalScrollView mGridScrollView;
    private LinearLayout mGridContainer;
    
    /**
     * Large letter shown beside the index bar while a letter is pressed, placed using
     * toastLetterMarginLeft.
     */
    private TextView toastTv;
    private int toastLetterMarginLeft;
    
    /**
     * Handle of the most recent class fetch or local load. Back and a new local load interrupt it.
     */
    private TaskUtil.TaskThread mThread;
    
    /**
     * Rows built by the adapter for the current level. At the second level this is assigned on
     * TLoadData's task thread and applied to the adapter in the completion.
     */
    private List<ChatWithAdapter.ChatWithData> mChatWithDataList = new ArrayList<ChatWithAdapter.ChatWithData>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.chat_with_activity);
        
        // The screen cannot run without extras, so a launch with none closes it at once.
        Bundle extra = getIntent().getExtras();
        if (extra == null) {
            finish();
            return;
        }
        
        // In ADD mode the string extra is read as a user id or a chat id according to the flag. An
        // id that resolves to nothing in the local store closes the screen.
        mType = extra.getInt("com.brinotro.xdddev.yuan.Type", UI_TYPE_INITIATE);
        if (mType == UI_TYPE_ADD) {
            mIsUser = extra.getBoolean("com.brinotro.xdddev.yuan.flag");
            if (mIsUser) {
                String userId = extra.getString("com.brinotro.xdddev.yuan.String");
                if (userId != null) {
                    mUser = UserDao.getUserByID(userId);
                    if (mUser == null) {
                        finish();
                        return;
                    }
                }
            } else {
                mChatId = extra.getString("com.brinotro.xdddev.yuan.String");
                if (mChatId != null) {
                    mChat = ChatDao.getChatByID(mChatId);
                    if (mChat == null) {
                        finish();
                        return;
                    }
                }
            }
        }

        // curTitle becomes the back title of activities started from here and is restored to the
        // middle of the bar when returning to the first level.
        curTitle = getString(R.string.chat_with_title);
        
        mTitleActionBar = (TitleActionBar)this.findViewById(R.id.chat_with_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, this.getResources().getString(R.string.common_back), preTitlePicId, curTitle, null);
        
        mListView = (ListView)this.findViewById(R.id.lv_contact_list);
        mChatWithAdapter = new ChatWithAdapter(this);
        mListView.setAdapter(mChatWithAdapter);
        // A long press opens the profile of the row's user unless that user's type is 2. Returning
        // true consumes the gesture so the normal click does not also fire; returning false leaves
        // it unhandled.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {

                boolean flag = false;
                ChatWithAdapter.ChatWithData withData = (ChatWithAdapter.ChatWithData)mChatWithAdapter.getItem(position);
                User user = UserDao.getUserByID(withData.userId);
                if (user != null && user.type != 2) {
                    Intent intent = new Intent(ChatWithActivity.this, UserProfileActivity.class);
                    intent.putExtra("com.brinotro.xdddev.yuan.String", withData.userId);
                    startActivityWithTitle(intent, curTitle, 0);
                    flag = true;
                }
                
                return flag;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                
                // Rows of dataType 2 are people and toggle selection. Rows of dataType 1 are a
                // school or a class and open the second level.
                ChatWithAdapter.ChatWithData withData = null;
                withData = (ChatWithAdapter.ChatWithData)mChatWithAdapter.getItem(position);
                
                if (withData != null) {
                    if (withData.dataType == 2) {
                        
                        // membersCount is computed before the toggle as the existing members plus
                        // the grid count minus one. Example: a chat of 98 with a grid count of 2
                        // gives 99, so one more can be added; the next try gives 100 and is
                        // refused. Unchecking is never limited.
                        boolean isChecked = mChatWithAdapter.getItemChecked(withData.userId);
                        int oldCount = 0;
                        if (mChat != null) {
                            oldCount = mChat.getMembers().size();
                        }
                        int membersCount = oldCount + mSelectedAdapter.getCount() - 1;
                        if (isChecked) {
                            mSelectedAdapter.removeDataByUserId(withData.userId);
                            if (mSelectedIds != null) {
                                mSelectedIds.remove(withData.userId);
                            }

                        } else {
                            if (membersCount < 100) {
                                mSelectedAdapter.addData(withData);
                                if (!mSelectedIds.contains(withData.userId)) {
                                    mSelectedIds.add(withData.userId);
                                }
                            }
                        }
                        // Scrolls the grid to its right end so the newest entry is visible.
                        // setCheckedStatus receives the count from before the toggle.
                        updateHorizontalGridView(true);
                        mChatWithAdapter.setCheckedStatus(position, membersCount);
                        updateBtnState();
                        
                    } else if(withData.dataType == 1) {
                        
                        // For a staff row, the row's userId is used as the school id whose staff
                        // will be listed.
                        if (withData.isStaff) {
                            mIsStaff = true;
                            if (withData.dataType != 4) {
                                mCurrentSchoolId = withData.userId;
                            }
                            
                            mTitleActionBar.setMiddleText(withData.userName);
                        } else {
                            mIsStaff = false;
                            
                            // A class row whose class cannot be found locally does nothing and
                            // leaves the screen on the first level.
                            ClassEntity classEntity = ClassDao.getClassByUserId(withData.userId);
                            if (classEntity == null) {
                                return;
                            }
                            mSelectGroupId = classEntity.id;
                            
                            mTitleActionBar.setMiddleText(classEntity.name);
                        }
                        // Taking the selection snapshot first matters because TLoadData copies
                        // mSelectedIds when it is created. The loader's completion applies rows
                        // only while mState is STATE_SECOND, so a result arriving after going back
                        // is ignored.
                        loadSelectedData();
                        loadSecondUIStateData();
                        
                        mState = UI_State.STATE_SECOND;
                        
                        // A false argument shows the letter bar, so the index is visible only on
                        // the second level.
                        setLetterSelectedViewVisibility(false);
                    }
                }
            }
        });

        mTextListEmpty = (TextView)this.findViewById(R.id.chat_with_empty_desc); 
        
        /******* 确定按钮 *******/
        btn_sure = (Button)this.findViewById(R.id.btn_sure);
        // The button stays disabled until updateBtnState sees a grid count above one.
        btn_sure.setClickable(false);
        btn_sure.setEnabled(false);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Ids go into a Set so duplicates collapse. In INITIATE mode or single-user ADD
                // mode the known user is added. Exactly one member opens a one-to-one chat,
                // reusing a local chat with that user if there is one; more members create a new
                // chat. Example: single-user ADD with user A plus picked B gives {A, B}, so a new
                // chat is created. ADD on an existing chat adds the members instead.
                if (mSelectedAdapter.getCount() > 1) {
                    Set<String> members = new HashSet<String>();
                    List<ChatWithSelectedAdapter.SelectedData> sDataList = mSelectedAdapter.getAllUserData();
                    for (ChatWithSelectedAdapter.SelectedData sData : sDataList) {
                        members.add(sData.userId);
                    }
                    
                    if (mType == UI_TYPE_INITIATE || mIsUser) {
                        if (mIsUser) {
                            members.add(mUser.id);
                        }
                        if (members.size() == 1) {
                            List<String> numTmp = new ArrayList<String>(members);
                            Chat chat = ChatDao.getChatByUserId(numTmp.get(0));
                            if (chat != null) {
                                startChatActivity(chat.id, false);
                            } else {
                                startChatActivity(numTmp.get(0), true);
                            }
                            // Closing here means backing out of the opened chat does not return to
                            // this picker.
                            ChatWithActivity.this.finish();
                        } else {
                            newChat(members);
                        }
                    } else {
                        List<String> userNums = new ArrayList<String>(members);
                        addChatMember(userNums);
                    }
                }
            }
        });
        
        // loadData(null) starts the grid with no users, the same call clearSelectedData uses to
        // reset it.
        mGridScrollView = (HorizontalScrollView) this
                .findViewById(R.id.hsv_account);
        mGridContainer = (LinearLayout) this.findViewById(R.id.ll_account);
        mHorizontalListView = (GridView) this.findViewById(R.id.cgv_account);
        mGridScrollView.setVisibility(View.VISIBLE);
        mSelectedAdapter = new ChatWithSelectedAdapter(ChatWithActivity.this);
        mSelectedAdapter.loadData(null);
        mHorizontalListView.setAdapter(mSelectedAdapter);

        mHorizontalListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        // A grid tap removes the entry unless it is marked isTemp or has no user
                        // id. The list adapter's mCheckedMap entry is dropped directly so the
                        // matching row unchecks. No scroll, so the grid keeps its position.
                        if (mSelectedAdapter != null && mSelectedAdapter.getCount() > 1) {
                            ChatWithSelectedAdapter.SelectedData sData = (ChatWithSelectedAdapter.SelectedData)mSelectedAdapter.getItem(position);
                            if (sData != null && !sData.isTemp &&sData.userId != null) {
                                mSelectedAdapter.removeDataByPosition(position);
                                if (mSelectedIds != null) {
                                    mSelectedIds.remove(sData.userId);
                                }
                                updateHorizontalGridView(false);

                                mChatWithAdapter.mCheckedMap.remove(sData.userId);
                                mChatWithAdapter.notifyDataSetChanged();
                            }

                            // The button is refreshed even when the tapped entry was not
                            // removable.
                            updateBtnState();
                        }
                    }
                });
        
        // The letter bar starts hidden because this is the first level.
        letterIndexBar = (LettersSelectionBar) this.findViewById(R.id.letter_select_bar);
        letterIndexBar.setOnLetterSelectedListener(this);
        letterIndexBar.setBarTextColor(Color.BLACK);
        toastTv = (TextView)findViewById(R.id.toastLetter);
        initToastLetter();
        setToastLetterParas();
        setLetterSelectedViewVisibility(true);
        
        // The profile decides the school, the schools offered and which classes are visible.
        // Schools load synchronously. Whole-school roles fetch classes from the server first, and
        // the fetch's completion runs loadClassList; other roles build from local data straight
        // away. Both paths end in loadFirstUIStateData.
        mProfile = ProfileDao.getCurrent();
        mCurrentSchoolId = mProfile.getCurrentSchoolId();

        loadSchoolList();
        if (canViewClassesOfWholeSchool()) {
            fetchClasses();
        } else {
            loadClassList();
        }
    }
    
    /**
     * True for master, admin and doctor profiles. These see every class of the school and fetch
     * the class list from the server in onCreate.
     */
    private Boolean canViewClassesOfWholeSchool() {
        return (mProfile.isMaster() || mProfile.isAdmin() || mProfile.isDoctor());
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved UI state is not restored: onCreate has already built the first level, so the
        // screen resumes there and the restored ids refill the grid. Selected ids are only present
        // when something was picked, so an absent key keeps the current list.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(KEY_CHAT_WITH_SELECTED_IDS)) {
                mSelectedIds = savedInstanceState.getStringArrayList(KEY_CHAT_WITH_SELECTED_IDS);
            }
            // Mode and flag are always written by onSaveInstanceState, so they come back as saved.
            // Only the id string is restored, not mChat itself.
            mType = savedInstanceState.getInt(KEY_CHAT_WITH_UI_TYPE);
            mIsUser = savedInstanceState.getBoolean(KEY_CHAT_WITH_SINGLE_FLAG);
            if (mType == UI_TYPE_ADD) {
                if (mIsUser) {
                    String userId = savedInstanceState.getString(KEY_CHAT_WITH_STRING);
                    if (userId != null) {
                        mUser = UserDao.getUserByID(userId);
                    }
                } else {
                    mChatId = savedInstanceState.getString(KEY_CHAT_WITH_STRING);
                }
            }
            // Rebuilding the first level also reloads the grid from the restored ids through
            // UserDao.
            mState = UI_State.STATE_FIRST;
            loadFirstUIStateData();
            updateBtnState();
            super.onRestoreInstanceState(savedInstanceState);
        }
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Ids are written only when non-empty, matching the containsKey check on restore. The cast
        // holds because the list is created as an ArrayList here and comes back as one from
        // getStringArrayList.
        if(mSelectedIds != null && mSelectedIds.size() > 0) {
            outState.putStringArrayList(KEY_CHAT_WITH_SELECTED_IDS, (ArrayList<String>) mSelectedIds);
        }
        outState.putInt(KEY_CHAT_WITH_UI_TYPE, mType);
        // The level is stored as 1 for the second level and 0 for the first.
        outState.putInt(KEY_CHAT_WITH_UI_STATE, mState == UI_State.STATE_SECOND ? 1 : 0);
        outState.putBoolean(KEY_CHAT_WITH_SINGLE_FLAG, mIsUser);
        if (mType == UI_TYPE_ADD) {
            // In ADD mode the user id takes precedence when a user is set; otherwise the chat id
            // is stored. On restore mIsUser decides which one it is read as.
            outState.putString(KEY_CHAT_WITH_STRING, mUser != null ? mUser.id : mChatId);
        } else {
            outState.putString(KEY_CHAT_WITH_STRING, mChatId);
        }
        
        super.onSaveInstanceState(outState);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides a loading dialog still up when the screen is destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }
    }

    @Override
    public void onBackPressed() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.hide();
        }

        // From the first level the screen closes. When an existing chat is being edited, its id is
        // returned with RESULT_OK.
        if (mState == UI_State.STATE_FIRST) {
            
            if (mChatId != null) {
                Intent intent = new Intent();
                intent.putExtra("com.brinotro.xdddev.yuan.String", mChatId);
                setResult(RESULT_OK, intent);
            }
            // exit to the upper level
            super.onBackPressed();
        } else {
            // to check the previous level
            if (mThread != null && !mThread.isInterrupted()) {
                // Stops the pending second-level load so its result does not land on the first
                // level.
                mThread.interrupt();
            }
            
            // The grid is the source of truth, so the selection is re-read from it before the
            // first-level rows are rebuilt with the right checks.
            mState = UI_State.STATE_FIRST;
            mTitleActionBar.setLeftText(preTitle);
            mTitleActionBar.setMiddleText(curTitle);
            mTitleActionBar.setRightVisible(false);
            
            loadSelectedData();
            mChatWithDataList = mChatWithAdapter.loadGroupData(mBranchSchools,
                    mClassUsers, mSelectedIds);
            mChatWithAdapter.updateWithData(new ArrayList<ChatWithAdapter.ChatWithData>(
                    mChatWithDataList));

            // A true argument hides the letter bar again on the first level.
            setLetterSelectedViewVisibility(true);
            if (mChatWithAdapter.getCount() == 0) {
                mTextListEmpty.setVisibility(View.VISIBLE);
            } else {
                mTextListEmpty.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left button has an action, and it behaves exactly like the back key.
        switch (clicked) {
        case LEFT:
            onBackPressed();
            break;
        default:
            break;
        }        
    }
    
    /**
     * HQ staff get the profile's school followed by its branches. Other staff get their school's
     * parent followed by that parent's branches, or nothing when their school has no parent.
     * Non-staff profiles get an empty list.
     */
    private void loadSchoolList() {
        mBranchSchools.clear();
        
        if (mProfile.isStaff()) {
            List<School> bSchools = null;
            if (mProfile.isFromHq) {
                School parentSchool = SchoolDao.getSchoolByID(ProfileDao.getCurrent().schoolId);
                if (parentSchool != null) {
                    mBranchSchools.add(parentSchool);
                }
                bSchools = SchoolDao.getBranchSchools(ProfileDao.getCurrent().schoolId, -1);
            } else {
                String selfSchoolId = mProfile.getCurrentSchoolId();
                School selfSchool = SchoolDao.getSchoolByID(selfSchoolId);
                if (selfSchool != null && selfSchool.parentSchoolId != null) {
                    School parentSchool = SchoolDao.getSchoolByID(selfSchool.parentSchoolId);
                    if (parentSchool != null) {
                        mBranchSchools.add(parentSchool);
                    }
                    bSchools = SchoolDao.getBranchSchools(selfSchool.parentSchoolId, -1);
                }
            }
            if (bSchools != null && bSchools.size() > 0) {
                mBranchSchools.addAll(bSchools);
            }
        }
    }
    
    /**
     * Roles below whole-school level with chatT equal to 1 see the classes listed in chargeOf.
     * Whole-school roles with chatM equal to 1 see every class from ClassDao. Anyone else sees no
     * classes. Ids that resolve to no user are skipped. The first level is redrawn at the end in
     * every case.
     */
    private void loadClassList() {
        mClassUsers.clear();
        
        if (!canViewClassesOfWholeSchool() && mProfile.chatT == 1) {
            if (mProfile.chargeOf != null) {
                for (String userStr : mProfile.chargeOf) {
                    User user = UserDao.getUserByID(userStr);
                    if (user != null) {
                        mClassUsers.add(user);
                    }
                }
            }
        } else if (canViewClassesOfWholeSchool() && mProfile.chatM == 1) {
            List<ClassEntity> mClasses = ClassDao.getSchoolClasses(true);
            for (ClassEntity c : mClasses) {
                User user = UserDao.getUserByID(c.userId);
                if (user != null) {
                    mClassUsers.add(user);
                }
            }
        }
        
        loadFirstUIStateData();
    }
    
    /**
     * The completion reloads classes from local data whatever the result code, so a failed fetch
     * still shows what is stored locally.
     */
    private void fetchClasses() {
        String schoolId = mProfile.getCurrentSchoolId();
        mThread = TaskUtil.executeProtocol(ClassProtocol.getFetchClassBySchoolProtocol(schoolId), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException exception) {
                loadClassList();
                progressDialog.hide();
            }
        });
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading_label));
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Key code 4 is Android's back key. It hides the dialog and interrupts the fetch;
                // returning true stops the key from reaching the activity.
                if (keyCode == 4) {
                    progressDialog.hide();
                    if (mThread != null && !mThread.isCancelled()) {
                        mThread.interrupt();
                    }
                    return true;
                }
                
                return false;
            }
        });
        // The dialog is shown only when the base class's isShowing reports true.
        if (!isShowing()) {
            return;
        }
        progressDialog.show();
    }
    
    /**
     * An empty or null set starts nothing. On success, ADD mode returns the new id with RESULT_OK,
     * or RESULT_CANCELED when no id came back; INITIATE mode opens the new chat. The screen then
     * closes. On failure a toast is shown and the screen stays open so the user can retry.
     */
    private void newChat(Set<String> uids) {
        if (uids != null && uids.size() > 0) {
            NewChatThread chatThread = new NewChatThread(new ArrayList<String>(uids));
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(chatThread, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, XddException exception) {
                    closeProgressBar();
                    if (code == 0) {
                        if (mType == UI_TYPE_ADD) {
                            Intent intent = new Intent();
                            intent.putExtra("com.brinotro.xdddev.yuan.String", mNewChatId);
                            if (mNewChatId != null)  {
                                setResult(RESULT_OK, intent);
                            } else {
                                setResult(RESULT_CANCELED,intent);
                            }
                        } else {
                            startChatActivity(mNewChatId, false);
                        }
                        ChatWithActivity.this.finish();
                    } else {
                        activityToast.show(R.string.chat_with_create_failed, Toast.LENGTH_LONG);
                    }
                }
            });
            registerThread(thread);
            startProgressBar(R.string.common_processing, thread);
        }
    }
    
    /**
     * When isUser is true, the chatId argument actually holds a user id and is sent as the single
     * user id. Otherwise it is sent as the chat id.
     */
    private void startChatActivity(String chatId, boolean isUser) {
        Intent intent = new Intent(ChatWithActivity.this, ChatEntryActivity.class);
        if (isUser) {
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", true);
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_user_id", chatId);
        } else {
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.single_flag", false);
            intent.putExtra("com.brinotro.xdd.chat_entry_activity.chat_id", chatId);
        }
        intent.putExtra("com.brinotro.xdd.chat_entry_activity.del_flag", false);
        intent.putExtra("com.brinotro.xdd.chat_entry_activity.talk_flag", true);
        startActivityWithTitle(intent, curTitle, 0);
    }
    
    /**
     * Sends every member in one request for mChatId. Progress is shown until the completion closes
     * it.
     */
    private void addChatMember(List<String> memberNums) {
        if (memberNums != null && memberNums.size() > 0) {
            ChatProtocol protocol = ChatProtocol.addChatMember(mChatId, memberNums);
            
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, XddException exception) {
                    closeProgressBar();
                    // A 403 records a kicked entry for this chat and returns "forbid" to the
                    // caller. Other failures are reported and the screen stays open.
                    if(code == 403)
                    {
                    	// Uses mChat's owner, so this path relies on mChat having been loaded for
                    	// a chat-based ADD.
                    	ChatEntryDao.insertKickedChatEntry(mChatId, mChat.ownerId);
                    	Intent intent = new Intent();
                        intent.putExtra("com.brinotro.xdddev.yuan.String", "forbid");
                        setResult(RESULT_OK, intent);
                    } else if (code != 0) {
                        onException(code, exception, -1);
                        return;
                    }
                    finish();
                }
            });
            registerThread(thread);
            startProgressBar(R.string.chat_with_saving_settings, thread);
        }
    }
    
    /**
     * The flag is inverted: true hides the letter bar and false shows it.
     */
    private void setLetterSelectedViewVisibility(boolean flag) {
        if (flag) {
            letterIndexBar.setVisibility(View.GONE);
        } else {
            letterIndexBar.setVisibility(View.VISIBLE);
        }
    }
    
    private void setToastLetterParas() {
        toastTv.setTextSize(30.0F);
        toastTv.setTypeface(Typeface.DEFAULT_BOLD);
        toastTv.setTextColor(Color.BLACK);
    }
    
    private void initToastLetter() {
        toastLetterMarginLeft = ToastTextUtil.getToastTextLeftMargin();
    }
    
    /**
     * Hiding first and then showing again makes the letter view redraw at its new position.
     */
    @Override
    public void onLetterSelected(char letters, int yOff) {
        if(toastTv.getVisibility() == View.VISIBLE) toastTv.setVisibility(View.GONE);
        
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)toastTv.getLayoutParams();
        rl.leftMargin = toastLetterMarginLeft;
        
        // For 'z' and '#' the letter is placed 35 above the touch offset instead of at it.
        if (letters == 'z' || letters == '#') {
            rl.topMargin = yOff - 35;
        } else {
            rl.topMargin = yOff;
        }
        
        toastTv.setLayoutParams(rl);
        toastTv.setText(letters+""); 
        toastTv.setVisibility(View.VISIBLE);
        // -1 means no row starts with that letter, so the list stays where it is.
        int index = mChatWithAdapter.getSelectedPosition(letters);
        if(index != -1) mListView.setSelection(index);
    }

    @Override
    public void onLetterUp(char letters, int yOff) {
        toastTv.setVisibility(View.GONE);
    }
    
    /**
     * Replaces the ids with the grid's current users, dropping any id no longer in the grid.
     */
    private void loadSelectedData() {
        List<ChatWithSelectedAdapter.SelectedData> sDatas = mSelectedAdapter.getAllUserData();
        mSelectedIds.clear();
        for (ChatWithSelectedAdapter.SelectedData sData : sDatas) {
            mSelectedIds.add(sData.userId);
        }
    }
    
    private void clearSelectedData() {
        mSelectedAdapter.loadData(null);
        mSelectedAdapter.notifyDataSetChanged();
        mSelectedIds.clear();
    }
    
    /**
     * Returns the people who must not be offered again: the chat's members, or the single user, in
     * ADD mode, and nothing in INITIATE mode. It is called from TLoadData on the task thread.
     */
    private List<String> buildExistMemberInChat() {
        List<String> userString = new ArrayList<String>();
        if (mType == UI_TYPE_ADD) {
            if (!mIsUser) {
                userString.addAll(mChat.members);
            } else {
                userString.add(mUser.id);
            }
        }
        return userString;
    }
    
    /**
     * The adapter gets a copy, so later reassignments of mChatWithDataList do not change what it
     * shows. The grid is then rebuilt from the ids through UserDao, or cleared when there are
     * none.
     */
    private void loadFirstUIStateData() {
        mChatWithDataList = mChatWithAdapter.loadGroupData(
                mBranchSchools, mClassUsers, mSelectedIds);
        mChatWithAdapter.updateWithData(new ArrayList<ChatWithAdapter.ChatWithData>(
                mChatWithDataList));
        mChatWithAdapter.notifyDataSetChanged();

        if (mChatWithAdapter.getCount() == 0) {
            mTextListEmpty.setVisibility(View.VISIBLE);
        } else {
            mTextListEmpty.setVisibility(View.GONE);
        }

        if (mSelectedIds != null && mSelectedIds.size() > 0) {
            List<User> seletedUsers = UserDao.getUserListByIds(mSelectedIds);
            mSelectedAdapter.loadData(seletedUsers);
            updateHorizontalGridView(true);
        } else {
            clearSelectedData();
        }
    }
    
    private void loadSecondUIStateData() {
        // Clears the old rows at once so they do not stay visible while the second level loads.
        mChatWithAdapter.clearAdapter();
        
        if (mIsStaff) {
            getStaff();
        } else {
            getGroupMembers();
        }
    }

    private void updateHorizontalGridView(boolean scrollRight) {

        int numColumns = mSelectedAdapter.getCount();
        // Each entry is 42dp wide plus 2dp in total, converted to pixels. Example: 3 entries give
        // 128dp. Setting the column count to the entry count keeps the grid in one row.
        int gridWidth = 42 * numColumns + 2;

        ViewGroup.LayoutParams lParams = mGridContainer.getLayoutParams();
        lParams.width = ViewUtils.dipToPx(ChatWithActivity.this, gridWidth);
        mGridContainer.setLayoutParams(lParams);
        mGridContainer.setGravity(Gravity.CENTER_VERTICAL);

        mHorizontalListView.setNumColumns(numColumns);
        mSelectedAdapter.notifyDataSetChanged();
        if (scrollRight) {
            mGridScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        }
    }

    private void updateBtnState() {

        // The label counts the grid entries minus one. Example: a grid count of 3 enables the
        // button and appends "(2)".
        if (mSelectedAdapter.getCount() <= 1) {
            btn_sure.setEnabled(false);
            btn_sure.setClickable(false);
            btn_sure.setText(R.string.common_sure);
        } else {
            btn_sure.setEnabled(true);
            btn_sure.setClickable(true);
            String text = getResources().getString(R.string.common_sure)
                    + "("
                    + (mSelectedAdapter.getCount() - 1) + ")";
            btn_sure.setText(text);
        }
    }
    
    /**
     * Staff are downloaded from the server only until one download succeeds. HQ staff fetch by
     * mCurrentSchoolId; others fetch without a school id. After that, every school's staff list is
     * read locally with its own progress bar. A failure keeps the flag false so the next tap
     * retries.
     */
    private void getStaff() {
        if (mFetchedStaff) {
            loadLocalData(true);
        } else {
            if (mProfile.isFromHq) {
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
                        UserProtocol.getSchoolHQStaffProtocol(mCurrentSchoolId),
                        new TaskUtil.ProtocolCompletion() {
                            @Override
                            public void onComplete(int code, XddException exception) {
                                closeProgressBar();
                                if (code != 0) {
                                    mFetchedStaff = false;
                                    onException(code, exception, -1);
                                } else {
                                    mFetchedStaff = true;
                                    loadLocalData(false);
                                }
                            }
                        });
                registerThread(thread);
                startProgressBar(R.string.common_processing, thread);
            } else {
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
                        UserProtocol.getSchoolStaffProtocol(),
                        new TaskUtil.ProtocolCompletion() {
                            @Override
                            public void onComplete(int code, XddException exception) {
                                closeProgressBar();
                                if (code != 0) {
                                    mFetchedStaff = false;
                                    onException(code, exception, -1);
                                } else {
                                    mFetchedStaff = true;
                                    loadLocalData(false);
                                }
                            }
                        });
                registerThread(thread);
                startProgressBar(R.string.common_processing, thread);
            }
        }
    }
    
    /**
     * Parents are fetched from the server on every visit, with no cache flag. Local rows are built
     * only after a successful fetch.
     */
    private void getGroupMembers() {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
                ClassProtocol.getParentListProtocol(mSelectGroupId),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException exception) {
                        closeProgressBar();
                        if(code != 0){
                            onException(code, exception, -1);
                        } else {
                            loadLocalData(false);
                        }
                    }
                });
        registerThread(thread);
        startProgressBar(R.string.common_processing, thread);
    }

    /**
     * Interrupts any earlier load before starting a new one. The progress bar is shown here only
     * when no network call has already shown and closed one.
     */
    private void loadLocalData(boolean isNeedProgress) {
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
        }

        mThread = TaskUtil.executeProtocol(new TLoadData(),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException exception) {
                        closeProgressBar();

                        if (mState == UI_State.STATE_SECOND) {
                            // Applies a sorted copy of the rows built by TLoadData. Nothing is
                            // applied if the user has gone back to the first level.
                            mChatWithAdapter
                                    .updateSortWithData(new ArrayList<ChatWithAdapter.ChatWithData>(
                                            mChatWithDataList));
                            if (mChatWithAdapter.getCount() == 0) {
                                mTextListEmpty.setVisibility(View.VISIBLE);
                            } else {
                                mTextListEmpty.setVisibility(View.GONE);
                            }
                        }
                    }
                });
        registerThread(mThread);

        if (isNeedProgress) {
            startProgressBar(R.string.common_processing, mThread);
        }
    }
    
    /**
     * Builds the second-level rows from local data, leaving out people already in the chat.
     * A copy of mSelectedIds, taken when the task is created, is passed along with the users.
     */
    private class TLoadData extends AbstractTask
    {
        /**
         * The copy is made on the UI thread when the task is constructed, so changes to the
         * selection afterwards do not reach this run.
         */
        private final List<String> selectedIds = new ArrayList<String>(mSelectedIds);

        public void execute() throws Exception {
            List<User> users = new ArrayList<User>();
            
            // Staff come from the chosen school and parents from the chosen class. Either list has
            // existing chat members removed before the rows are built.
            List<String> existMembers = buildExistMemberInChat();
            
            if(mIsStaff) {
                List<User> staff;
                staff = UserDao.getStaffList(mCurrentSchoolId);
                if(staff != null && staff.size() > 0) {
                    for(User user:staff) {
                        if (!existMembers.contains(user.id)) {
                            users.add(user);
                        }
                    }
                }
            } else {
                ClassEntity ce = ClassDao.getClassByIdWithParent(mSelectGroupId);
                if(ce != null && ce.parents != null && ce.parents.size() > 0) {
                    for (User user:ce.parents) {
                        if (!existMembers.contains(user.id)) {
                            users.add(user);
                        }
                    }
                } 
            }
            
            // The rows are assigned on the task thread and read by loadLocalData's completion.
            mChatWithDataList = mChatWithAdapter.loadGroupMemberData(users, selectedIds);
        }
    }

    /**
     * Creates a chat with the given members by running the new-chat protocol directly on the task
     * thread.
     */
    private class NewChatThread extends AbstractTask {
        private List<String> userIds;

        public NewChatThread(List<String> memberIds) {
            userIds = memberIds;
        }

        public void execute() throws Exception {
            ChatProtocol protocol = ChatProtocol.newChat(new ArrayList<String>(
                    userIds));
            // The protocol runs synchronously inside execute, so getChatId is read only after it
            // has finished.
            protocol.execute();
            mNewChatId = protocol.getChatId();
        }
    }
}

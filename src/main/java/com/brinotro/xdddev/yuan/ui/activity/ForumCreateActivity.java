/*
 * Collects a new forum's name, icon image, description and member selection, then submits them
 * through a create-forum protocol. Any non-empty name enables the Done button, and the same check
 * decides whether Back asks before discarding. The icon, description and members are filled in by
 * child screens started with request codes 20, 50 and 70. onActivityResult stores what each
 * returns in a field and refreshes the matching row. doCreate reads those fields, runs the
 * protocol on a registered task thread, and on success returns the new forum id to the caller.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ForumMembersProtocol;
import com.brinotro.xdddev.yuan.protocol.ForumProtocol;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.yuan.ui.widget.KAlertDialog;
import com.brinotro.xdddev.yuan.views.RoundedCornersImage;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ForumCreateActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    private TitleActionBar  mTitleActionBar;
    private EditText        mEditName;
    private RoundedCornersImage mIcon;

    private TextView    mDecs;
    private TextView    mTvAddMember;
    /**
     * Local path returned by the image chooser; stays null until an image is picked and is then
     * passed unchanged to createForum.
     */
    private String      mFilePath;
    /**
     * Description returned by the multiline editor; null until the editor returns a result.
     */
    private String      mForumDesc;
    /**
     * Member selection as read by getMembersResults: an "allStaff" or "allClass" key, or other
     * keys mapped to lists of user ids, where an empty list stands for the whole group.
     */
    private Map<String, List<String>>   mForumMember;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_create_activity);
        
        // curTitle is also handed to the chooser and member screens through
        // startActivityForResultWithTitle.
        curTitle = getString(R.string.forum_new);
        mTitleActionBar = (TitleActionBar) findViewById(R.id.forum_create_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(1, getString(R.string.common_back), preTitlePicId, curTitle, getString(R.string.common_done));
        
        // Both start as null, so a create with nothing chosen sends a null image path and a null
        // member map.
        mFilePath = null;
        mForumMember = null;
        
        setViews();
    }
    
    private void setViews() {
        ImageView ivArrow;
        
        View tmp = findViewById(R.id.forum_name);
        ((TextView) tmp.findViewById(R.id.setting_key)).setText(R.string.forum_name);
        mEditName = (EditText) tmp.findViewById(R.id.setting_edit_value);
        mEditName.setHint(R.string.forum_name_placeholder);
        // The name field gets two watchers: the emotion watcher, and below it one that refreshes
        // the Done button after every edit.
        mEditName.addTextChangedListener(new EmotionTextWatcher(mEditName, null));
        ivArrow = (ImageView) tmp.findViewById(R.id.item_arrow);
        ivArrow.setVisibility(View.VISIBLE);
        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                mTitleActionBar.setRightButtonClickable(isDoneButtonEnabled());
            }
        });
        
        tmp = findViewById(R.id.forum_icon);
        ((TextView) tmp.findViewById(R.id.setting_icon_key)).setText(R.string.forum_icon);
        mIcon = (RoundedCornersImage) tmp.findViewById(R.id.iv_forum_icon);
        // No image has been chosen yet, so a null key is passed together with the default forum
        // icon drawable.
        ImageLoader.load(DownloadedImageManager.getInstance(), // cache
                null, // key
                ImageProtocol.Shrink.THUMBNAIL, // shrink
                mIcon, // image view
                this, // context
                R.drawable.forum_default_icon); 
        tmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImage();
            }
        });
        
        tmp = findViewById(R.id.forum_desc);
        ((TextView) tmp.findViewById(R.id.setting_key)).setText(R.string.forum_detail);
        mDecs = (TextView) tmp.findViewById(R.id.setting_text_value);
        mDecs.setHint(R.string.forum_detail_placeholder);
        ivArrow = (ImageView) tmp.findViewById(R.id.item_arrow);
        ivArrow.setVisibility(View.VISIBLE);
        tmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDesc();
            }
        });
        
        tmp = findViewById(R.id.forum_member_count);
        ((TextView) tmp.findViewById(R.id.setting_key)).setText(R.string.forum_add_members);
        mTvAddMember = (TextView) tmp.findViewById(R.id.setting_text_value);
        mTvAddMember.setHint(getString(R.string.forum_add_members_hint));
        ivArrow = (ImageView) tmp.findViewById(R.id.item_arrow);
        ivArrow.setVisibility(View.VISIBLE);
        // Tapping the members row hides the keyboard before opening the member picker, so it does
        // not stay open over the next screen.
        tmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide soft input
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
                }
                addMembers();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates Done whenever the screen returns to the foreground, for example after a
        // child screen closes.
        mTitleActionBar.setRightButtonClickable(isDoneButtonEnabled());
    }

    @Override
    public void onBackPressed() {
        // Only the name counts as unsaved input; a chosen icon, description or members with an
        // empty name leave without asking.
        if (isDoneButtonEnabled()) {
            new KAlertDialog.Builder(this)
            .setTitle(R.string.forum_cancel_create_confirm)
            .setPositiveButton(R.string.common_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishes with the slide-right animation, then closes the dialog.
                            finish();
                            overridePendingTransition(R.anim.pull_slide_right_in,
                                    R.anim.pull_slide_right_out);
                            dialog.dismiss();
                        }
                    })
            .setNegativeButton(R.string.common_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
            .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActionButtonClicked(
            com.brinotro.xdddev.yuan.views.TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            // Checks the name again on tap, so an empty name never reaches doCreate.
            if (isDoneButtonEnabled()) {
                doCreate();
            }
            break;
        default:
            break;
        }
    }
    
    
    /**
     * True for any name of length 1 or more, including whitespace only.
     */
    private boolean isDoneButtonEnabled() {
        return mEditName.getText() != null
                && mEditName.getText().length() > 0;
    }
    
    
    private void doCreate() {
        // Sends whatever the fields hold now; the member map, null if never set, is converted by
        // buildDataParamsFromMap.
        final ForumProtocol protocol = ForumProtocol.createForum(
                mEditName.getText().toString(), // forum name
                mForumDesc, // description
                mFilePath,  // image path
                ForumMembersProtocol.buildDataParamsFromMap(mForumMember) // members
        );
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException e) {
                // The progress bar is closed first for every outcome, before the error code is
                // examined.
                closeProgressBar();
                // 0 means success, 20029 a duplicate name, 400 a parameter error, and 403 shows a
                // not-a-member toast and then calls startForumActivity; any other code goes to
                // onException.
                if (errorCode == 0) {
                    // create succeed
                    Intent intent = new Intent();
                    // The forum id is read from the protocol once it completes and returned under
                    // the String extra with RESULT_OK.
                    intent.putExtra("com.brinotro.xdddev.yuan.String", protocol.forumId);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (errorCode == 20029) {
                    activityToast.show(R.string.Forum_Error_Name_Duplicate, 0);
                } else if (errorCode == 400) {
                    activityToast.show(R.string.forum_error_parameter_error, 0);
                } else if (errorCode == 403) {
                    activityToast.show(getString(R.string.forum_error_not_forum_member), 0);
                    startForumActivity();
                } else {
                    // default error handler
                    onException(errorCode, e, -1);
                }
            }
        });
        // register the running thread
        registerThread(thread);
        // progress bar
        startProgressBar(R.string.common_processing, thread);
    }
    
    public void editDesc() {
        // The current description is passed in, so the editor opens with earlier text and a
        // 140-character limit; request code 50 matches the case in onActivityResult.
        Intent intent = new Intent(this, MultilineEditorActivity.class);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text", getString(R.string.forum_detail));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.hint_text", getString(R.string.forum_desc_placeholder));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.input_text", mForumDesc);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", 140);
        startActivityForResult(intent, 50);
    }
    
    private void chooseImage() {
        // Opens the image chooser with type 1; request code 20 routes its result back to
        // mFilePath.
        Intent intent = new Intent(this, ImageChooseActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", 1);
        startActivityForResultWithTitle(intent, 20, curTitle, curTitlePicId);
    }
    
    /*
     * After image is selected
     */
    private void updateIconAndCover() {
        // Decodes the chosen file at MEDIUM shrink; a null or recycled bitmap leaves the current
        // icon in place.
        Bitmap bitmap = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), 
                mFilePath, ImageProtocol.Shrink.MEDIUM);
        if (bitmap != null && !bitmap.isRecycled()) {
            mIcon.setImageBitmap(bitmap);
        }
    }
    
    /*
     * add members
     */
    private void addMembers() {
        // Passes the current selection, null on the first visit, so the picker can start from it;
        // request code 70 brings the result back.
        Intent intent = new Intent(this, ForumAddMembersActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.flag", false);
        intent.putExtra("com.brinotro.xdddev.forum_add_members.selected_map", (Serializable) mForumMember);
        startActivityForResultWithTitle(intent, 70, curTitle, curTitlePicId);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        switch (requestCode) {
        case 20:
            // Each case ignores a cancelled result or missing data, so the previous value stays as
            // it was.
            if (resultCode == RESULT_OK && null != data) {
                mFilePath = data.getStringExtra("com.brinotro.xdddev.yuan.String");
                updateIconAndCover();
            }
            break;
        case 50:
            if (resultCode == RESULT_OK && null != data) {
                mForumDesc = data.getStringExtra("com.brinotro.xdddev.yuan.String");
                EmotionManager.dealContent(mDecs, mForumDesc);
            }
            break;
        case 70:
            if (resultCode == RESULT_OK && null != data) {
                // The returned extra is cast without checking; the map is then turned into the
                // label on the members row.
                mForumMember = (Map<String, List<String>>) data.getSerializableExtra(
                        "com.brinotro.xdddev.forum_add_members.selected_map");
                
                getMembersResults();
            }
            break;
        }
    }
    
    /**
     * Builds a comma-separated label from mForumMember. For example, {"allStaff": [u1, u2], c1:
     * []} gives "name1,name2,className", where className comes from ClassDao for c1. If "allClass"
     * is present, the per-class keys are skipped and the all-classes string is appended instead.
     * The method assumes mForumMember is not null, which holds because it is only called after a
     * successful result.
     */
    private void getMembersResults() {
        String memberString = "";
        if (mForumMember.containsKey("allStaff")) {
            List<String> staffs = mForumMember.get("allStaff");
            // An empty staff list stands for all staff and is shown as one localized phrase
            // instead of names.
            if (staffs.size() <= 0) {
                memberString += getString(R.string.forum_members_add_all_staffs);
            } else {
                for (int i = 0; i < staffs.size(); i++) {
                    String name = UserDao.getUserNameById(staffs.get(i));
                    memberString += name;
                    // Within the staff list a comma goes after each name except the last; the
                    // class section below adds its own leading comma when text is already present.
                    if (memberString.length() != 0 && i != staffs.size() - 1) {
                        memberString += ",";
                    }
                }
            }
        }
        
        if (mForumMember.containsKey("allClass")) {
            if (memberString.length() != 0) {
                memberString += ",";
            }
            memberString += getString(R.string.forum_members_add_all_classes);
        } else {
            for (String key : mForumMember.keySet()) {
                if (key.equals("allStaff")) {
                    continue; // 教职工已在上面列出
                }
                List<String> users = mForumMember.get(key);
                // An empty list under a class key means the whole class, shown by class name; if
                // no class is found for the key, nothing is added.
                if (users.size() <= 0) {
                    ClassEntity classEntity = ClassDao.getClassByUserId(key);
                    if (classEntity != null) {
                        if (memberString.length() != 0) {
                            memberString += ",";
                        }
                        memberString += classEntity.name;
                    }
                } else {
                    // Non-empty lists add each user's name, with a comma before it whenever the
                    // label already has text.
                    for (int i = 0; i < users.size(); i++) {
                        String userName = UserDao.getUserNameById(users.get(i));
                        if (memberString.length() != 0) {
                            memberString += ",";
                        }
                        memberString += userName;
                    }
                }
            }
        }
        // The label is shown through EmotionManager, the same way as the description row.
        EmotionManager.dealContent(mTvAddMember, memberString);
    }
}

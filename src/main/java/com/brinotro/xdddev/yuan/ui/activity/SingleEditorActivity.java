/*
 * Lets the user edit one person's name and save it through one of three update protocols. onCreate
 * reads the user id, title and profile-edit flag from the intent extras, loads the User and then
 * wires up the title bar, the text field and the clear icon. InputTextChangeWatcher keeps
 * mUpdateName and the Done button in step with the field. Done, the back path and the give-up
 * dialog all send mUpdateName to the server, and they share one completion class that picks the
 * toast and either finishes or stays open for another try.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

public class SingleEditorActivity extends BaseActivity implements
        TitleActionBar.TitleActionBarListener {
    /**
     * Boolean extra key; when true, saving edits the current Profile and a successful save returns
     * RESULT_OK to the caller.
     */
    public static final String EXTRA_FROM_PROFILE_EDIT = "com.xdddev.yuan.from.profile.edit";
    /**
     * Defaults to false when the extra is missing, which selects the student or staff update path.
     */
    private boolean isFromProfileEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_editor_layout);
        // The base class sets this flag; when it is set, the screen closes before any extras are
        // read or views are used.
        if (mInitViewFail) {
            finish();
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mUserId = bundle.getString("com.brinotro.xdddev.yuan.String");
                curTitle = bundle
                        .getString("com.brinotro.xdddev.multiline_editor_activity.extras.title_text");
                isFromProfileEdit = bundle.getBoolean(EXTRA_FROM_PROFILE_EDIT,
                        false);
            }
            // An id that is missing or empty closes the screen, because every later step reads
            // mUser.
            if (mUserId != null && mUserId.length() > 0) {
                mUser = UserDao.getUserByID(mUserId);

                // The title bar must exist before the text watcher is added, since the watcher
                // toggles its Done button.
                setTitleBar();

                initEditText();

                initClearImageView();
            } else {
                finish();
            }
        }
    }

    /**
     * Clear icon; the watcher shows it while the field has text and hides it when the field is
     * empty.
     */
    private ImageView imageView;

    // 设置一个X方向可以清除的图片，
    private void initClearImageView() {
        imageView = (ImageView) findViewById(R.id.clear_name);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEditTextModifiedName.setText("");
            }
        });
    }

    private void initEditText() {
        mEditTextModifiedName = (EditText) findViewById(R.id.modified_name);
        // mUpdateName starts as the stored full name, so onBackPressed finishes at once if nothing
        // is edited.
        mUpdateName = mUser.getFullName();
        EmotionManager.dealContent(mEditTextModifiedName, mUpdateName);
        // Puts the cursor at the end of the loaded name.
        mEditTextModifiedName.setSelection(mUpdateName.length());
        // The watcher is added after the initial text is set, so loading the name does not enable
        // Done.
        mEditTextModifiedName
                .addTextChangedListener(new EmotionTextWatcher(
                        mEditTextModifiedName, new InputTextChangeWatcher()));

    }

    private EditText mEditTextModifiedName;
    private String mUpdateName;

    private void setTitleBar() {
        mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        // Done starts disabled, and only a changed non-blank name enables it.
        mTitleActionBar.setRightButtonClickable(false);
        mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId,
                curTitle, getString(R.string.common_done));
        mTitleActionBar.setTitleActionBarListener(this);
    }

    private User mUser;
    private String mUserId;

    /**
     * Hides the keyboard using the decor view's window token. A NullPointerException during the
     * lookup is caught and ignored, so the button handling goes on.
     */
    public void hideSoftInput() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        decorView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

        } catch (NullPointerException ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton b) {
        switch (b) {
            case RIGHT:
                hideSoftInput();
                if (isFromProfileEdit) {
                    updateSelfName();
                } else {
                    updateUserName();
                }
                break;
            case LEFT:
                hideSoftInput();
                onBackPressed();
                break;
        }

    }

    /**
     * Saves the name into the current Profile and sends the profile update protocol. The thread is
     * registered, and the progress bar is tied to it until the completion runs.
     */
    private void updateSelfName() {
        Profile p = ProfileDao.getCurrent();
        p.name = mUpdateName;
        ProfileProtocol prot = ProfileProtocol.getUpdateProtocol(p);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(prot,
                new SendUpdateNameProtocolCompletion());
        registerThread(thread);
        startProgressBar(R.string.student_edit_updating_name, thread);
    }

    /**
     * Shared by all three update paths, so its branches test both the user kind and
     * isFromProfileEdit. taskId is read as a result code here: 0 is success, 400 is a rejected
     * name, and any other value goes to onException.
     */
    private class SendUpdateNameProtocolCompletion implements
            TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int taskId, XddException e) {
            closeProgressBar();
            if (taskId == 0) {
                // The kid check comes first, so a kid reached from profile edit gets the student
                // message and sets no result.
                if (mUser.isKid()) {
                    activityToast.show(R.string.student_edit_modify_success,
                            Toast.LENGTH_SHORT);
                } else if (isFromProfileEdit) {
                    activityToast.show(R.string.str_modified_name_success,
                            Toast.LENGTH_SHORT);
                    Intent data = new Intent();
                    data.putExtra("com.brinotro.xdddev.yuan.String", isFromProfileEdit);
                    setResult(RESULT_OK, data);
                } else {
                    activityToast.show(R.string.student_edit_modify_staff_success,
                            Toast.LENGTH_SHORT);
                }
                // The screen closes only on success; on every other code it stays open so the user
                // can try again.
                finish();
            } else if (taskId == 400) {
                // For a kid, the message is formatted with the rejected name, for example a format
                // containing "Ann".
                if (mUser.isKid()) {
                    activityToast
                            .show(getString(R.string.student_edit_modify_failed_duplicated_name_format,
                                            mUpdateName), Toast.LENGTH_SHORT);
                } else if (isFromProfileEdit) {
                    activityToast
                            .show(getString(R.string.str_modified_name_fail),
                                    Toast.LENGTH_SHORT);
                } else {
                    activityToast
                            .show(R.string.student_edit_modify_staff_failed,
                                    Toast.LENGTH_SHORT);
                }
            } else {
                onException(taskId,
                        e,
                        mUser.isKid() ? R.string.student_edit_modify_failed
                                : R.string.str_modified_name_fail);
            }
        }
    }

    /**
     * A kid is updated within their class, and its class id is looked up from mUser.clsUserId. Any
     * other user goes through the staff protocol, which needs only the user id.
     */
    private void updateUserName() {
        TaskUtil.TaskThread thread = null;
        StudentProtocol protocol;
        if (mUser.isKid()) {
            ClassEntity classEntity = ClassDao.getClassByUserId(mUser
                    .clsUserId);
            protocol = StudentProtocol.updateStudentName(classEntity.id, mUser.id,
                    mUpdateName);
        } else {
            protocol = StudentProtocol.updateStaffNameProtocol(mUser.id, mUpdateName);
        }
        thread = TaskUtil.executeProtocol(protocol,
                new SendUpdateNameProtocolCompletion());
        registerThread(thread);
        startProgressBar(R.string.student_edit_updating_name, thread);
    }

    @Override
    public void onBackPressed() {
        // afterTextChanged resets mUpdateName to the stored name whenever the field is blank or
        // unchanged, so this test means there are no edits to keep.
        if (mUpdateName.equals(mUser.getFullName())) {
            finish();
            overridePendingTransition(R.anim.pull_slide_right_in,
                    R.anim.pull_slide_right_out);
        } else {
            showGiveupModifyDialog();
        }
    }

    private AlertDialog giveupDialog;
    private TitleActionBar mTitleActionBar;

    /**
     * The dialog is built once and reused. Its title names a student or a staff name, depending on
     * the user. The positive button saves through the same routing as Done, and the negative
     * button discards the edit and finishes.
     */
    private void showGiveupModifyDialog() {
        if (giveupDialog == null) {
            int titleId;
            if (mUser.isKid()) {
                titleId = R.string.student_edit_giveup_modify_name;
            } else {
                titleId = R.string.student_edit_giveup_modify_staff_name;
            }
            giveupDialog = new AlertDialog.Builder(SingleEditorActivity.this)
                    .setTitle(titleId)
                    .setPositiveButton(
                            R.string.student_edit_do_modify,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (isFromProfileEdit) {
                                        updateSelfName();
                                    } else {
                                        updateUserName();
                                    }
                                }

                            })
                    .setNegativeButton(R.string.student_edit_giveup_modify,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).create();
        }
        // Shows the dialog only if it is not already up and the activity's isShowing() check
        // passes.
        if (!giveupDialog.isShowing() && isShowing()) {
            giveupDialog.show();
        }
    }

    private class InputTextChangeWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            String content = s.toString();

            // Any non-empty text, even spaces, enables Done here. afterTextChanged then applies
            // the trimmed, unchanged-name check.
            if (content.length() > 0) {
                // titlebar中的rightbutton可点击
                mTitleActionBar.setRightButtonClickable(true);
                imageView.setVisibility(View.VISIBLE);

            } else {
                // titlebar中的rightbutton不可点击
                mTitleActionBar.setRightButtonClickable(false);
                imageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: the stored name is "Ann" and the user types "Ann ". Trimming gives "Ann",
            // which equals the stored name, so mUpdateName stays "Ann" and Done is disabled.
            String content = s.toString().trim();
            // Only a non-blank name that differs from the stored full name is kept in mUpdateName
            // and enables Done. Anything else resets mUpdateName to the stored full name.
            if (content.length() > 0
                    && !content.equals(mUser.getFullName())) {
                mUpdateName = content;
                mTitleActionBar.setRightButtonClickable(true);

            } else {
                mUpdateName = mUser.getFullName();
                mTitleActionBar.setRightButtonClickable(false);
            }
        }
    }

}

/*
 * Shows the profile of one user, chosen by an id in the launching intent. For a kid it also shows
 * the dad and mom accounts linked to that kid. onCreate reads the user id and class id, and takes
 * the school id from the current Profile or from saved state. Each onResume reads the user from
 * the local store, or fetches it through a background protocol task when it is absent, and
 * setViews then fills either the staff section or the kid section. Permission checks on the
 * current Profile decide which transfer, assign and reset rows appear. Transfers started for
 * result with request codes 61 and 62 update classId and schoolId, and schoolId is also kept
 * across instance state.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ResetPasswordProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.HashSet;
import java.util.Set;

public class EditStudentProfileActivity extends BaseActivity implements
        TitleActionBar.TitleActionBarListener {

    /**
     * Bundle key for schoolId. onSaveInstanceState writes it, and both onCreate and
     * onRestoreInstanceState read it back.
     */
    private static final String SAVED_BUNDLE_EXTRA_SCHOOL_ID = "com.brinotro.xdddev.edit_student_profile_activity.school_id";

    /**
     * Comes from the intent and is replaced by a transfer result. The kid section is built only
     * while it is non-empty.
     */
    private String classId;
    /**
     * Set from the Profile, from saved state, from a staff user's own school, or from a transfer
     * result, whichever ran last.
     */
    private String schoolId;

    /**
     * Stays null until the user is found in the local store, and nothing is shown until then.
     */
    private User mUser;
    private String userId;

    /**
     * Assigned only when the intent carries a user id, so every later use depends on that id being
     * present.
     */
    private Profile mProfile;

    private TitleActionBar mTitleActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_student_profile_activity);

        // When mInitViewFail is set, the extras are never read, so userId, classId, mProfile and
        // schoolId all stay null.
        if (!mInitViewFail) {
            Bundle extras = getIntent().getExtras();
            userId = extras.getString("com.brinotro.xdd.medal_grid.student_id");
            classId = extras.getString("com.brinotro.xdd.class_id");
            if (userId != null) {
                mProfile = ProfileDao.getCurrent();
                // A fresh start takes the profile's current school. A recreated activity keeps the
                // school it held before, for example one picked by a school transfer.
                if (savedInstanceState == null) {
                    schoolId = mProfile.getCurrentSchoolId();
                } else {
                    schoolId = savedInstanceState.getString(SAVED_BUNDLE_EXTRA_SCHOOL_ID);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the user is read from the store again and the views are rebuilt
        // each time the activity returns to the front.
        mUser = UserDao.getUserByID(userId);
        if (mUser == null) {
            // The user is not stored locally, so it is fetched from the server. The views are
            // filled later, in the fetch completion, not here.
            updateUser();
        } else {
            onUserUpdated();
        }
    }

    private void onUserUpdated() {
        if (mUser != null) {
            // For staff, schoolId follows the user's own school and overrides the value from the
            // profile or saved state.
            if (mUser.isStaff()) {
                schoolId = mUser.schoolId;
            }
            setViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 61: class transfer, 62: school transfer
        if (resultCode == Activity.RESULT_OK && (requestCode == 61 ||
                requestCode == 62)) {
            // Only the fields change here; the screen is redrawn by the onResume that follows. If
            // the result has no class id extra, classId becomes null and the kid section is no
            // longer built.
            classId = intent.getStringExtra("com.brinotro.xdd.class_id");
            // Only a result that carries a school id replaces schoolId. Otherwise the earlier
            // value is kept.
            if (intent.hasExtra("com.brinotro.xdd.school_id")) {
                schoolId = intent.getStringExtra("com.brinotro.xdd.school_id");
            }
        }
    }

    private void updateUser() {
        // FetchUserTask takes a set of ids, so the single id is wrapped in a one-element set.
        Set<String> uid = new HashSet<String>();
        uid.add(userId);
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(new FetchUserTask(uid),
            new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int result, XddException e) {
                // A result of 0 means the fetch succeeded, and the user is then read back from the
                // local store. Any other result goes to the base class's onException.
                if (result == 0) {
                    mUser = UserDao.getUserByID(userId);
                } else {
                    onException(result, e, -1);
                }
                // After a failed fetch mUser is still null, so no section is filled and the title
                // bar is not set up.
                if (mUser != null) {
                    onUserUpdated();
                }
            }

        });
        registerThread(t);
    }

    /**
     * Runs on the task thread and loads the given user ids through UserProtocol. The outcome is
     * reported to the ProtocolCompletion passed alongside it.
     */
    private class FetchUserTask extends AbstractTask
    {
        private final Set<String> userId;
        private FetchUserTask(Set<String> user) {
            this.userId = user;
        }
        @Override
        public void execute() throws Exception
        {
            UserProtocol.fetchUsers(userId, true);
        }
    }

    /**
     * Fills one user's section. Staff get assign-class and transfer-school rows, and parents get
     * the extra mobile row. Any other kind of user leaves the section unchanged. The
     * setTransferItem and hideItemView calls look their ids up in the whole activity layout, not
     * inside sv.
     */
    private void setupSection(View sv, User user) {
        if (user.isStaff()) {
            setEditIconItem(sv, user);
            setDoudouNumItem(sv, user);
            setPasswordItem(sv, user);
            setMobileItem(sv, user);

            if (mProfile.canAssignClassForStaff(user)) {
                setTransferItem(R.id.item_assign_class,
                        getString(R.string.student_edit_assign_class),
                        getString(R.string.student_edit_assign_class_op),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                assignClass();
                            }
                        });
            } else {
                hideItemView(R.id.item_assign_class);
            }

            if (mProfile.canTransferSchool(user)) {
                // The row shows the school's name when the school is in the local store. Otherwise
                // the generic transfer label fills both the value and the label.
                School s = SchoolDao.getSchoolByID(user.schoolId);
                if (s != null) {
                    setTransferItem(R.id.item_transfer_school, s.name,
                            getString(R.string.student_edit_transfer_school),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showTransferSchoolActivity();
                                }
                            });
                } else {
                    setTransferItem(R.id.item_transfer_school,
                            getString(R.string.student_edit_transfer_school),
                            getString(R.string.student_edit_transfer_school),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showTransferSchoolActivity();
                                }
                            });
                }
            } else {
                hideItemView(R.id.item_transfer_school);
            }
        } else if (user.isParent()) {
            setEditIconItem(sv, user);
            setDoudouNumItem(sv, user);
            setPasswordItem(sv, user);
            setMobileItem(sv, user);
            setExtMobileItem(sv, user);
        }
    }

    /**
     * Started without a request code, so onActivityResult never sees its result and classId is not
     * updated from it.
     */
    private void assignClass() {
        Intent intent = new Intent(this, ClassAssignActivity.class);
        intent.putExtra("com.brinotro.xdd.medal_grid.student_id", userId);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", 1);
        startActivity(intent);
    }

    private void showTransferSchoolActivity()
    {
        Intent intent = new Intent(this, TransferSchoolActivity.class);
        intent.putExtra("com.brinotro.xdd.medal_grid.student_id", userId);
        intent.putExtra("com.brinotro.xdd.class_id", classId);
        // A staff user's own school is sent; for a kid, the current schoolId is sent. Request code
        // 62 marks the result as a school transfer in onActivityResult.
        intent.putExtra("com.brinotro.xdd.school_id",
                mUser.isStaff() ? mUser.schoolId : schoolId);
        startActivityForResult(intent, 62);
    }

    /**
     * Chooses one section: staff, or a kid with a non-empty classId. A kid without a class, or any
     * other user type, shows no section. The title bar is still set, with whatever curTitle
     * already held.
     */
    private void setViews() {
        if (mUser.isStaff()){
            curTitle = this.getResources().getString(R.string.student_edit_staff_title);
            View view = findViewById(R.id.edit_student_profile_section_staff);
            view.setVisibility(View.VISIBLE);

            setupSection(view, mUser);
        }
        else if (mUser.isKid() && classId != null && classId.length() > 0) {
            curTitle = this.getString(R.string.student_edit_title);
            View view = findViewById(R.id.kid_view);
            view.setVisibility(View.VISIBLE);
            setEditIconItem(view, mUser);

            if (mProfile.canTransferClass(mUser)) {
                // When the class is in the local store, its name is shown as the value. Otherwise
                // the generic transfer label is used for both texts.
                ClassEntity c = ClassDao.getClassById(classId);
                if (c != null) {
                    setTransferItem(R.id.kid_edit_transfer_class,
                            c.name,
                            getString(R.string.student_edit_transfer_class),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startTransferActivity();
                                }
                            });
                } else {
                    setTransferItem(R.id.kid_edit_transfer_class,
                            getString(R.string.student_edit_transfer_class),
                            getString(R.string.student_edit_transfer_class),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startTransferActivity();
                                }
                            });
                }

            } else {
                hideItemView(R.id.kid_edit_transfer_class);
            }

            if (mProfile.canTransferSchool(mUser)) {
                // This looks up the schoolId field. The staff branch of setupSection looks up the
                // user's own schoolId instead.
                School s = SchoolDao.getSchoolByID(schoolId);
                if (s != null) {
                    setTransferItem(R.id.kid_transfer_school, s.name,
                            getString(R.string.student_edit_transfer_school),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showTransferSchoolActivity();
                                }
                            });
                } else {
                    setTransferItem(R.id.kid_transfer_school,
                            getString(R.string.student_edit_transfer_school),
                            getString(R.string.student_edit_transfer_school),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showTransferSchoolActivity();
                                }
                            });
                }
            } else {
                hideItemView(R.id.kid_transfer_school);
            }

            // Dad and mom are looked up only in the local store and are never fetched. A parent
            // not yet stored has no section.
            User d = null, m = null;
            if (mUser.dadUserId != null && mUser.dadUserId.length() > 0) {
                d = UserDao.getUserByID(mUser.dadUserId);
            }

            if (mUser.momUserId != null && mUser.momUserId.length() > 0) {
                m = UserDao.getUserByID(mUser.momUserId);
            }

            // The spacer before the parent sections appears when at least one parent was found.
            if (d != null || m != null) {
                findViewById(R.id.edit_student_profile_parent_margin).setVisibility(View.VISIBLE);
            }

            if (d != null) {
                View dv = findViewById(R.id.edit_student_profile_section_dad);
                dv.setVisibility(View.VISIBLE);

                setupSection(dv, d);
            }

            if (m != null) {
                View mv = findViewById(R.id.edit_student_profile_section_mom);
                mv.setVisibility(View.VISIBLE);

                setupSection(mv, m);
            }
        }

        // Runs after either branch. It is reached only when mUser is non-null, because setViews is
        // called only from onUserUpdated.
        mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, null,
                -1, curTitle, null);
    }

    private void setEditIconItem(View view, User user) {
        // The parameter is reused to hold the icon row inside the section, so the lookups below
        // stay within that section.
        view = view.findViewById(R.id.item_icon);
        if (user == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);

            RelativeLayout rl = (RelativeLayout) view
                    .findViewById(R.id.edit_profile_icon_view);
            ImageView iv = (ImageView)view.findViewById(R.id.accessory_view);

            // A parent's row is disabled and its arrow hidden, so the click listener set below
            // does not open the editor for parents.
            if (user.isParent())
            {
            	iv.setVisibility(View.GONE);
                rl.setEnabled(false);
            }
            else
            {
            	iv.setVisibility(View.VISIBLE);
            	rl.setEnabled(true);
            }
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EditStudentProfileActivity.this,
                            SingleEditorActivity.class);
                    // The editor is always opened for mUser, the user this screen shows, not for
                    // the user passed in. For a staff section the two are the same.
                    intent.putExtra("com.brinotro.xdddev.yuan.String", mUser.id);
                    intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text",
                        getString(R.string.modified_name));
                    startActivity(intent);
                }
            });

            ImageView icon = (ImageView) view.findViewById(R.id.icon_image_view);
            TextView nameLabel = (TextView) view
                    .findViewById(R.id.name_edit_text);
            ImageLoader.loadUserIcon(icon, this, user);
            EmotionManager.dealContent(nameLabel, user.getFullName());
            // The name is passed through EmotionManager.dealContent instead of setText, the same
            // way as the transfer row values.
            nameLabel.setTextColor(this.getResources().getColor(R.color.common_theme_color));
        }

    }


    private void startTransferActivity() {

        // Only kids can be moved between classes here. For any other user the click does nothing.
        if (mUser.isKid()) {

            Intent i = new Intent(EditStudentProfileActivity.this,
                    TransferActivity.class);
            i.putExtra("com.brinotro.xdd.medal_grid.student_id", userId);
            i.putExtra("com.brinotro.xdddev.yuan.String", classId);
            // Sends the current classId. Request code 61 lets onActivityResult read back the new
            // class.
            startActivityForResult(i, 61);
        }

    }

    private void hideItemView(int id) {

        // Searches the whole activity layout, so with the same id in several sections the first
        // match found is hidden.
        View view = this.findViewById(id);
        view.setVisibility(View.GONE);

    }

    /**
     * A null op, tip or listener leaves the existing text or click handler in place. The row
     * itself is always made visible.
     */
    private void setTransferItem(int id, String op, String tip,
            View.OnClickListener listener) {

        View item = findViewById(id);
        item.setVisibility(View.VISIBLE);

        TextView operatorLabel = (TextView) item.findViewById(R.id.item_value);
        if (op != null) {
            EmotionManager.dealContent(operatorLabel, op);
        }
        TextView tipLabel = (TextView) item.findViewById(R.id.item_label);
        if (tip != null) {
            tipLabel.setText(tip);
        }
        if (listener != null) {
            item.setOnClickListener(listener);
        }
    }

    /**
     * Read-only row: no operation text and no listener, so only the label and the value are set.
     */
    private void setDoudouNumItem(View view, User user) {

        setEditNormalItem(view.findViewById(R.id.item_id),
                getString(R.string.student_edit_doudouNo), null, user.doudouNo, null);

    }

    private void setPasswordItem(View view, User user) {
        // The current profile is read again here, not taken from mProfile, to decide whether this
        // user's password may be reset.
        Profile p = ProfileDao.getCurrent();
        String op = null;
        View.OnClickListener ocl = null;
        if (p.canResetPassword(user)) {
            op = getString(R.string.student_edit_reset_password);
            // The id is copied into a final local because the anonymous listener below captures
            // it.
            final String idToReset = user.id;
            ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskUtil.TaskThread t = TaskUtil.executeProtocol(
                            ResetPasswordProtocol.sendResetProtocol(idToReset), new SendResetProtocolCompletion());
                    registerThread(t);
                    // The progress bar is linked to the reset thread and is closed in
                    // SendResetProtocolCompletion.
                    startProgressBar(R.string.inital_password_resetting, t);
                }
            };
        }

        // Shows the user's initialPasswd as the value. The operation text is null when reset is
        // not allowed.
        setEditNormalItem(view.findViewById(R.id.item_pwd),
                getString(R.string.student_edit_password),
                op,
                user.initialPasswd,
                ocl);

    }

    private void setMobileItem(View view, User user) {
        // An empty or null mobile leaves the row at whatever visibility the layout gives it.
        if (user.mobile != null && user.mobile.length() > 0) {
            setEditNormalItem(view.findViewById(R.id.item_mobile),
                getString(R.string.student_edit_bind_mobile), null, user.mobile, null);
        }
    }

    private void setExtMobileItem(View view, User user) {
        if (user.extMobile != null && user.extMobile.length() > 0) {
            setEditNormalItem(view.findViewById(R.id.item_ext_mobile),
                getString(R.string.student_edit_ext_mobile), null, user.extMobile, null);
        }
    }

    private class SendResetProtocolCompletion implements TaskUtil.ProtocolCompletion {
        @Override
        public void onComplete(int result, XddException exception) {
            // Shows a success toast when the result is 0 and a failure toast otherwise. The
            // progress bar is closed in both cases.
            if (result == 0) {
                activityToast.show(R.string.reset_inital_password_successed,
                        Toast.LENGTH_SHORT);
            } else {
                activityToast.show(R.string.reset_inital_password_failed,
                        Toast.LENGTH_SHORT);
            }

            closeProgressBar();
        }
    }

    /**
     * The item is always made visible. Any null hint, op or value leaves the text already in that
     * view.
     */
    private void setEditNormalItem(View item, String hint, String op,
            String value, View.OnClickListener click) {

       item.setVisibility(View.VISIBLE);

        TextView tip = (TextView) item.findViewById(R.id.hint_text_view);
        if (hint != null) {
            tip.setText(hint);
        }
        TextView text = (TextView) item.findViewById(R.id.text_view);
        if (value != null) {
            text.setText(value);
        }
        TextView emotionText = (TextView) item
                .findViewById(R.id.op_text_view);
        if (op != null) {
            emotionText.setText(op);
        }

        // The operation text is coloured, shown and made clickable only when a listener is given.
        // Without one, its visibility stays as the layout sets it.
        if (click != null) {
            emotionText.setTextColor(this.getResources().getColor(R.color.edit_student_operator_text_color));
            emotionText.setVisibility(View.VISIBLE);
            emotionText.setOnClickListener(click);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a school chosen by a transfer, so onCreate does not reset it to the profile's
        // school after the activity is recreated.
        outState.putString(SAVED_BUNDLE_EXTRA_SCHOOL_ID, schoolId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and overwrites schoolId with the saved value. onCreate has already
        // set the same value.
        schoolId = savedInstanceState.getString(SAVED_BUNDLE_EXTRA_SCHOOL_ID);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left title button does anything, acting as back. Other buttons are ignored.
        switch (clicked)
        {
        case LEFT:
            onBackPressed();
            break;
        default:
            break;
        }
    }


}

/*
 * Moves one user to another school, either with a new class (when the user isKid()) or with a new
 * role type (when the user isStaff()). onCreate reads the user, class and school ids from the
 * intent and restores any earlier picks. onResume loads the user from UserDao, or fetches it when
 * it is missing, then checks Profile.canTransferSchool before building the rows. Each row launches
 * ClassAssignActivity for a result (request 62 picks the school, 61 the class, 63 the role), and
 * onActivityResult stores the choice in nSchoolId, nClassId or roleType. The right title button
 * validates these shared picks, runs the matching ClassProtocol call on a task thread, and returns
 * the new ids to the caller.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.HashSet;
import java.util.Set;

/**
 * 转学、转校
 */
public class TransferSchoolActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Title bar whose right button starts the transfer; setViews enables that button only when the
     * current picks are complete enough.
     */
    private TitleActionBar mTitleActionBar;

    /**
     * The user, class and school the transfer starts from. For staff users, schoolId is replaced
     * by the user's own schoolId in onUserUpdated.
     */
    private String userId;
    private String classId;
    private String schoolId;
    /**
     * Chosen role for staff users; -1 means nothing is chosen or restored yet, and onUserUpdated
     * then seeds it from mUser.who.
     */
    private int roleType = -1;
    /**
     * Target class and school; both stay null until the pickers return a result or saved state
     * restores them.
     */
    private String nClassId;
    private String nSchoolId;
    private User mUser;
    private Profile mProfile;
    
    /**
     * Bundle keys that keep the three picks across activity recreation.
     */
    private static final String SAVED_BUNDLE_KEY_NEW_SCHOOL_ID = "com.brinotro.transfer_school_activity.key.new_school_id";
    private static final String SAVED_BUNDLE_KEY_NEW_CLASS_ID = "com.brinotro.transfer_school_activity.key.new_class_id";
    private static final String SAVED_BUNDLE_KEY_NEW_ROLE_TYPE = "com.brinotro.transfer_school_activity.key.new_role_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_school_activity);
        if (mInitViewFail) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        // Without extras, or without a user id, there is nothing to transfer, so the screen closes
        // at once.
        if (bundle == null) {
            finish();
            return;
        }
        userId = bundle.getString("com.brinotro.xdd.medal_grid.student_id");
        classId = bundle.getString("com.brinotro.xdd.class_id");
        schoolId = bundle.getString("com.brinotro.xdd.school_id");
        if (userId == null) {
            finish();
            return;
        }
        mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId,
                getString(R.string.transfer_school_title), getString(R.string.common_sure));
        mProfile = ProfileDao.getCurrent();
        // Restores the picks early so that the first onResume already builds the rows from them;
        // onRestoreInstanceState reads the same keys again with the same result.
        if (savedInstanceState != null) {
        	nSchoolId = savedInstanceState.getString(SAVED_BUNDLE_KEY_NEW_SCHOOL_ID);
        	nClassId = savedInstanceState.getString(SAVED_BUNDLE_KEY_NEW_CLASS_ID);
        	roleType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_NEW_ROLE_TYPE, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including after a picker returns, so the user is reloaded and the
        // rows are rebuilt each time.
        mUser = UserDao.getUserByID(userId);
        if (mUser == null) {
            updateUser();
        } else {
            onUserUpdated();
        }
    }

    /**
     * Closes the screen when a kid user lacks a current class or school id, when no current
     * profile exists, or when the profile refuses the transfer. If mUser is still null after a
     * fetch, nothing happens and the screen stays empty. For staff users the role is seeded from
     * mUser.who only while roleType is -1, so a role that was picked or restored is kept.
     */
    private void onUserUpdated() {
        if (mUser != null) {
            if (mUser.isKid() && (classId == null || schoolId == null)) {
                finish();
            } else if (mProfile != null && mProfile.canTransferSchool(mUser)) {
            	if (mUser.isStaff()) {
            		schoolId = mUser.schoolId;
            		if (roleType == -1) {
            			roleType = mUser.who;
            		}
            	}
                setViews();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results change state. A cancelled picker leaves every pick as it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 61) {
                nClassId = data.getStringExtra("com.brinotro.xdd.class_id");
                setViews();
            } else if (requestCode == 62) {
                String selectedSchoolId = data.getStringExtra("com.brinotro.xdd.school_id");
                // Switching to a different school drops the chosen class so it cannot belong to
                // the old school. For example, with nSchoolId "A" and nClassId "c1", picking "B"
                // clears the class and the confirm button stays off until a class is picked;
                // picking "A" again keeps "c1".
                if (selectedSchoolId != null && !selectedSchoolId.equals(nSchoolId)) {
                    nClassId = null;
                }
                nSchoolId = data.getStringExtra("com.brinotro.xdd.school_id");
                setViews();
            }
            else if (requestCode == 63) {
            	roleType = data.getIntExtra("com.brinotro.xdd.role_type", -1);
            	setViews();
            }
        }
    }

    /**
     * Fetches just this one user. The callback reloads the user from UserDao instead of using a
     * return value. Error code 50000 is ignored silently, and any other nonzero code goes to
     * onException.
     */
    private void updateUser() {
        Set<String> userIds = new HashSet<String>();
        userIds.add(userId);
        TaskUtil.ProtocolCompletion callback = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException exception) {
                if (errorCode == 0) {
                    mUser = UserDao.getUserByID(userId);
                    onUserUpdated();
                } else if (errorCode != 50000) {
                    onException(errorCode, exception, -1);
                }
            }
        };
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(new FetchUserTask(userIds), callback);
        // Registers the fetch thread with the base activity, as transferSchool does with its own
        // thread.
        registerThread(t);
    }

    /**
     * Task wrapper that asks UserProtocol to fetch the given user ids.
     */
    private class FetchUserTask extends AbstractTask {
        final Set<String> userId;

        private FetchUserTask(Set<String> userId) {
            this.userId = userId;
        }

        @Override
        public void execute() throws Exception {
            // Failures are printed and rethrown, so the callback reports them. On success the
            // callback reloads from the local store, and if the user is still missing,
            // onUserUpdated does nothing.
            try {
                UserProtocol.fetchUsers(userId, true);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Rebuilds every row and the confirm button from the current fields. Calling it again just
     * rewrites texts and listeners, which is why each picker result and each resume can call it.
     */
    private void setViews() {
        if (mUser == null) {
            return;
        }
        // Passing false leaves the name text unfocusable, so it is shown but not editable here.
        setEditIconItem(false);
        setCurrentSchoolItem(R.id.item_current_org);
        // The school picker starts from the new school if one is chosen, otherwise from the
        // current one; with neither set, the click does nothing.
        setSelectSchoolItem(R.id.item_select_school, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransferSchoolActivity.this, ClassAssignActivity.class);
                intent.putExtra("com.brinotro.xdddev.yuan.Type", 2);
                if (nSchoolId != null && nSchoolId.length() > 0) {
                    intent.putExtra("com.brinotro.xdd.school_id", nSchoolId);
                } else {
                    if (schoolId != null && schoolId.length() > 0) {
                        intent.putExtra("com.brinotro.xdd.school_id", schoolId);
                    } else {
                        return;
                    }
                }
                startActivityForResult(intent, 62);
            }
        });
        // The same row id serves as the class picker for kid users and as the role picker for
        // staff users; for other users it is left as the layout defines it.
        if (mUser.isKid()) {
            setSelectClassItem(R.id.item_select_org, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing until a school different from the current one is chosen,
                    // because a class is only picked within the new school.
                    if (schoolChanged()) {
                        Intent intent = new Intent(TransferSchoolActivity.this, ClassAssignActivity.class);
                        intent.putExtra("com.brinotro.xdddev.yuan.Type", 3);
                        if (nSchoolId != null) {
                            intent.putExtra("com.brinotro.xdd.school_id", nSchoolId);
                        }
                        if (nClassId != null) {
                            intent.putExtra("com.brinotro.xdd.class_id", nClassId);
                        }
                        startActivityForResult(intent, 61);
                    }
                }
            });
        } else if (mUser.isStaff()) {
        	setSelectRoleTypeItem(R.id.item_select_org, new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				if (schoolChanged()) {
	                    Intent intent = new Intent(TransferSchoolActivity.this, ClassAssignActivity.class);
	                    intent.putExtra("com.brinotro.xdddev.yuan.Type", 4);
	                    intent.putExtra("com.brinotro.xdd.role_type", roleType);
	                    startActivityForResult(intent, 63);
    				}
    			}
    		});
        }
        // Staff users need only a changed school to enable confirm, while kid users also need a
        // non-empty class. The stricter checks wait for canTransferSchool when the button is
        // pressed.
        mTitleActionBar.setRightButtonClickable(
        		schoolChanged() &&
        		(mUser.isStaff() || (mUser.isKid() && nClassId != null && nClassId.length() > 0))
        		);
    }

    private void setEditIconItem(boolean isExchangeable) {
        View item = findViewById(R.id.item_icon);
        if (mUser == null) {
            item.setVisibility(View.GONE);
            return;
        }
        item.setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) item.findViewById(R.id.icon_image_view);
        TextView name = (TextView) item.findViewById(R.id.name_edit_text);
        ImageLoader.loadUserIcon(icon, TransferSchoolActivity.this, mUser);
        EmotionManager.dealContent(name, mUser.getFullName());
        name.setTextColor(getResources().getColor(R.color.common_theme_color));
        name.setFocusable(isExchangeable);
    }

    /**
     * The label shows the current school's name, or a generic school string when SchoolDao has no
     * record; the value and arrow are hidden because this row is not clickable.
     */
    private void setCurrentSchoolItem(int resId) {
        View item = findViewById(resId);
        item.setVisibility(View.VISIBLE);

        TextView itemLabel = (TextView) item.findViewById(R.id.item_label);
        School school = SchoolDao.getSchoolByID(schoolId);
        if (school != null) {
            itemLabel.setText(school.name);
        } else {
            itemLabel.setText(getString(R.string.transfer_school_school));
        }

        TextView itemValue = (TextView) item.findViewById(R.id.item_value);
        itemValue.setVisibility(View.GONE);

        ImageView accessoryView = (ImageView) item.findViewById(R.id.accessory_view);
        accessoryView.setVisibility(View.GONE);
    }

    /**
     * The value shows the chosen school, falling back to the current school, and then to a generic
     * string when neither is found.
     */
    private void setSelectSchoolItem(int resId, View.OnClickListener clickListener) {
        View item = findViewById(resId);
        item.setVisibility(View.VISIBLE);

        TextView itemLabel = (TextView) item.findViewById(R.id.item_label);
        itemLabel.setTextColor(getResources().getColor(R.color.black));
        itemLabel.setText(R.string.transfer_school_selectSchool);

        TextView itemValue = (TextView) item.findViewById(R.id.item_value);
        School school = null;
        if (nSchoolId != null && nSchoolId.length() > 0) {
            school = SchoolDao.getSchoolByID(nSchoolId);
        } else {
            school = SchoolDao.getSchoolByID(schoolId);
        }
        if (school != null) {
            itemValue.setText(school.name);
        } else {
            itemValue.setText(R.string.transfer_school_school);
        }

        if (clickListener != null) {
            item.setOnClickListener(clickListener);
        }
    }

    /**
     * The value reads "select school first" until schoolChanged() holds, then shows the chosen
     * class name, or the select-class prompt when no class is chosen or it is not found.
     */
    private void setSelectClassItem(int resId, View.OnClickListener clickListener) {
        View item = findViewById(resId);
        item.setVisibility(View.VISIBLE);

        TextView itemLabel = (TextView) item.findViewById(R.id.item_label);
        itemLabel.setText(R.string.transfer_school_selectClass);
        itemLabel.setTextColor(getResources().getColor(R.color.black));

        TextView itemValue = (TextView) item.findViewById(R.id.item_value);
        if (schoolChanged() == true) {
            if (nClassId != null && nClassId.length() > 0) {
                ClassEntity classEntity = ClassDao.getClassById(nClassId);
                if (classEntity != null) {
                    itemValue.setText(classEntity.name);
                } else {
                    itemValue.setText(R.string.transfer_school_selectClass);
                }
            } else {
                itemValue.setText(R.string.transfer_school_selectClass);
            }
        } else {
            itemValue.setText(R.string.transfer_school_selectSchool_First);
        }
        if (clickListener != null) {
            item.setOnClickListener(clickListener);
        }
    }
    
    /**
     * Maps roleType to a label by testing the User predicates in a fixed order, so a value
     * matching several gets the earliest label. It returns null when none match, and
     * canTransferSchool then refuses a staff transfer.
     */
    private String getUserRoleString() {
    	String ret = null;
    	if (User.isMaster(roleType)) {
    		ret = getString(R.string.common_master);
    	}
    	else if (User.isAdmin(roleType)) {
    		ret = getString(R.string.common_admin);
    	}
    	else if (User.isFormMaster(roleType)) {
    		ret = getString(R.string.common_form_master);
    	}
        else if (User.isDoctor(roleType)) {
            ret = getString(R.string.common_doctor);
        }
    	else if (User.isTeacher(roleType)) {
    		ret = getString(R.string.common_teacher);
    	}
    	
    	return ret;
    }
    
    /**
     * Shows the role label only after a different school is chosen; before that it shows the
     * select-school-first prompt.
     */
    private void setSelectRoleTypeItem(int resId, View.OnClickListener clickListener) {
        View item = findViewById(resId);
        item.setVisibility(View.VISIBLE);

        TextView itemLabel = (TextView) item.findViewById(R.id.item_label);
        itemLabel.setTextColor(getResources().getColor(R.color.black));
        itemLabel.setText(getResources().getString(R.string.transfer_school_setUserRole));

        TextView itemValue = (TextView) item.findViewById(R.id.item_value);
        if (schoolChanged() == true) {
        	itemValue.setText(getUserRoleString());
        }
        else {
        	itemValue.setText(R.string.transfer_school_selectSchool_First);
        }

        if (clickListener != null) {
            item.setOnClickListener(clickListener);
        }
    }

    /**
     * For example, with schoolId "s1": a null or empty nSchoolId gives false, "s1" gives false,
     * and "s2" gives true.
     */
    private boolean schoolChanged() {
    	return nSchoolId != null && nSchoolId.length() != 0 && !nSchoolId.equals(schoolId);
    }

    /**
     * For kid users, the new class must be non-empty, differ from classId, exist in ClassDao and
     * belong to nSchoolId. For example, a class stored with schoolId "s3" is refused when
     * nSchoolId is "s2". Staff users need only a role that maps to a label, and any other user is
     * refused.
     */
    private boolean canTransferSchool() {
        boolean ok = false;
        if (schoolChanged()) {
            if (mUser.isKid()) {
                if (nClassId != null && nClassId.length() != 0 && !nClassId.equals(classId)) {
                    ClassEntity nClass = ClassDao.getClassById(nClassId);
                    if (nClass != null && nClass.schoolId != null) {
                        if (nClass.schoolId.equals(nSchoolId)) {
                            ok = true;
                        }
                    }
                }
            } else if (mUser.isStaff()) {
            	if (getUserRoleString() != null) {
            		ok = true;
            	}
            }
        }
        return ok;
    }

    /**
     * When validation fails, the method returns without running a task or showing a message. On
     * success the caller receives the new class and school ids with RESULT_OK, and for staff
     * transfers the class id may be null.
     */
    private void transferSchool() {
        if (canTransferSchool() == true) {
            TaskUtil.ProtocolCompletion callback = new TaskUtil.ProtocolCompletion() {

                @Override
                public void onComplete(int errorCode, XddException exception) {
                    closeProgressBar();
                    if (errorCode == 0) {
                        Intent data = new Intent();
                        data.putExtra("com.brinotro.xdd.class_id", nClassId);
                        data.putExtra("com.brinotro.xdd.school_id", nSchoolId);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        onException(errorCode, exception, -1);
                    }
                }
            };
            // The body reads userId, nSchoolId, classId, nClassId and roleType when the task runs.
            // It chooses the student or the staff protocol by the same isKid/isStaff test as the
            // UI.
            AbstractTask task = new AbstractTask() {

                @Override
                public void execute() throws Exception {
                    if (mUser.isKid()) {
                        ClassProtocol.studentTransferSchool(userId, nSchoolId, classId, nClassId).execute();
                    } else if (mUser.isStaff()) {
                        ClassProtocol.staffTransferSchool(userId, nSchoolId, roleType).execute();
                    }

                }
            };
            TaskUtil.TaskThread t = TaskUtil.executeProtocol(task, callback);
            // The progress bar is tied to this thread and is closed first thing in the callback,
            // on both success and failure.
            startProgressBar(R.string.common_processing, t);
            registerThread(t);
        }
    }

    /**
     * Only non-empty ids and a chosen role are saved, so missing keys restore as null and -1, the
     * same as having no pick.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (nClassId != null && nClassId.length() > 0) {
        	outState.putString(SAVED_BUNDLE_KEY_NEW_CLASS_ID, nClassId);
        }
        if (nSchoolId != null && nSchoolId.length() > 0) {
        	outState.putString(SAVED_BUNDLE_KEY_NEW_SCHOOL_ID, nSchoolId);
        }
        if (roleType != -1) {
        	outState.putInt(SAVED_BUNDLE_KEY_NEW_ROLE_TYPE, roleType);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        nSchoolId = savedInstanceState.getString(SAVED_BUNDLE_KEY_NEW_SCHOOL_ID);
        nClassId = savedInstanceState.getString(SAVED_BUNDLE_KEY_NEW_CLASS_ID);
        roleType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_NEW_ROLE_TYPE, -1);
    }

    /**
     * The left button closes without setting a result, and the right button starts the transfer.
     */
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        switch (button) {
            case LEFT:
                finish();
                break;
            case RIGHT:
                transferSchool();
                break;
            default:
                break;
        }

    }
}

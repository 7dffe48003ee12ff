/*
 * Edits the profile of the current profile's school. It loads the school and its owning user,
 * fills rows for the read-only name, the description, the website, the icon and the cover, and on
 * save sends only the changed fields through SchoolProtocol.modifySchoolProtocol. The description
 * and the images are edited in screens started for a result, with request codes 50 and 26; their
 * results update mSchoolDesc or reload the user's images. isNeedUpdate records whether any field
 * changed; if none did, save simply closes the screen.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

public class SchoolProfileEditActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private School mSchool;
    private User mUser;

    private TitleActionBar mTitleActionBar;

    private ImageView iv_coverIcn;
    private ImageView iv_userIcn;
    private EditText et_UserName;

    /**
     * Declared as a TextView because the description is only displayed here; it is edited in
     * MultilineEditorActivity.
     */
    private TextView et_Desc;

    private EditText et_schoolLoc;

    private EditText et_schoolWebsite;

    /**
     * Working copy of the description. It starts as mSchool.desc and is replaced by the editor
     * result; onResume renders it and editDesc hands it back to the editor.
     */
    private String mSchoolDesc;

    /**
     * Passed to the description editor as its maximum text length.
     */
    private static final int SCHOOL_DESC_TEXT_LENGTH_MAX = 200;

    /**
     * Set by updateSchool when a field differs from the stored school; while it is false, saving
     * closes the screen without a request.
     */
    private boolean isNeedUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_profile_edit_activity);

        if (!mInitViewFail) {
            Profile profile = ProfileDao.getCurrent();
            mSchool = SchoolDao.getSchoolByID(profile.getCurrentSchoolId());

            // With no school for the current profile's school id there is nothing to edit, so the
            // screen closes before any view is touched.
            if (null == mSchool) {
                finish();
                return;
            }

            mUser = UserDao.getUserByID(mSchool.userId);
            
           // The title depends on the owning user: type 1 uses the personal-profile title;
           // otherwise orgType 1 picks the school title and orgType 3 the class title.
           int titleText = 0;
           if (mUser.type == 1) {
               titleText = R.string.profile_setting_my_profile;
           }else{
               if (mUser.orgType == 1) {
                   titleText =R.string.profile_set_school_profile;
               } else if (mUser.orgType == 3) {
                   titleText = R.string.profile_set_class_profile;
               }
           }
           
            this.curTitle = getString(titleText);
            mTitleActionBar = (TitleActionBar) findViewById(R.id.setting_profile_title_bar);
            mTitleActionBar.setTitleActionBarListener(this);
            mTitleActionBar.setTitleActionBar(1, getResources().getString(R.string.common_back), 0, this.curTitle,
                    getResources().getString(R.string.common_save));

            mSchoolDesc = mSchool.desc;
            // Keeps the keyboard hidden on entry, even though the website field is editable.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            initSchoolViews();
            // Must run after initSchoolViews, which assigns the view fields this method fills.
            updateSchoolProfile();
        }
    }

    private void initSchoolViews() {
        // init user name view
        View view = findViewById(R.id.setting_profile_edit_user_name);
        TextView tv = (TextView) view.findViewById(R.id.setting_key);
        tv.setText(R.string.school_name);
        et_UserName = (EditText) view.findViewById(R.id.setting_edit_value);
        // The school name is shown but disabled, and updateSchool always sends name as null.
        et_UserName.setEnabled(false);

        // init school desc view
        view = findViewById(R.id.setting_profile_edit_desc);
        tv = (TextView) view.findViewById(R.id.setting_key);
        tv.setText(R.string.school_desc);
        et_Desc = (TextView) view.findViewById(R.id.setting_text_value);
        ImageView item_arrow = (ImageView) view.findViewById(R.id.item_arrow);
        item_arrow.setVisibility(View.VISIBLE);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editDesc();
            }
        });

        item_arrow = (ImageView) view.findViewById(R.id.item_arrow);
        item_arrow.setVisibility(View.VISIBLE);

        // init school website view
        view = findViewById(R.id.setting_profile_school_website);
        tv = (TextView) view.findViewById(R.id.setting_key);
        tv.setText(R.string.school_website);
        et_schoolWebsite = (EditText) view.findViewById(R.id.setting_edit_value);
        item_arrow = (ImageView) view.findViewById(R.id.item_arrow);
        item_arrow.setVisibility(View.VISIBLE);

        // init school location view
        view = findViewById(R.id.setting_profile_school_location);
        tv = (TextView) view.findViewById(R.id.setting_key);
        tv.setText(R.string.school_loc);
        et_schoolLoc = (EditText) view.findViewById(R.id.setting_edit_value);
        // The location row and its field are both hidden, and updateSchool never reads them.
        et_schoolLoc.setVisibility(View.GONE);
        view.setVisibility(View.GONE);

        // init icon view
        view = findViewById(R.id.setting_profile_user_icn);
        tv = (TextView) findViewById(R.id.setting_icon_key);
        tv.setText(R.string.school_icon);
        iv_userIcn = (ImageView) findViewById(R.id.setting_icon_preview);

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Type 0 selects the icon and type 1 the cover; both come back under request code
                // 26.
                chooseImage(0);
            }
        });

        // init cover view
        view = findViewById(R.id.setting_profile_user_cover);
        tv = (TextView) findViewById(R.id.setting_cover_key);
        tv.setText(R.string.school_cover);
        iv_coverIcn = (ImageView) findViewById(R.id.setting_cover_preview);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseImage(1);
            }
        });
    }

    private void updateSchoolProfile() {

        et_UserName.setText(mSchool.getName());
        EmotionManager.dealContent(et_Desc, mSchoolDesc);
        et_schoolWebsite.setText(mSchool.url);
        ImageLoader.loadUserIcon(iv_userIcn, this, mUser.icon, mUser.gender);
        ImageLoader.load(DownloadedImageManager.getInstance(), mUser.cover, ImageProtocol.Shrink.THUMBNAIL, iv_coverIcn, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-renders mSchoolDesc on every resume. onActivityResult runs before onResume, so text
        // returned by the editor shows as soon as the editor closes.
        EmotionManager.dealContent(et_Desc, mSchoolDesc);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        switch (button) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            updateSchool();
            break;
        default:
            break;
        }
    }

    /**
     * 更新学校信息
     */
    private void updateSchool() {
        // A fresh School carries the id plus only the fields that changed; unchanged fields stay
        // null.
        School school = new School();
        school.id = mSchool.id;
        String tmpStr;
        school.name = null;
        tmpStr = et_Desc.getText().toString();
        // The description counts as unchanged only when the stored value is non-null and equal.
        // With a null stored value, any text, even empty, is sent and sets isNeedUpdate.
        if (null != mSchool.desc && mSchool.desc.equals(tmpStr)) {
            school.desc = null;
        } else {
            school.desc = tmpStr;
            isNeedUpdate = true;
        }

        tmpStr = et_schoolWebsite.getText().toString();
        // A null stored url compares as empty. Example: stored null and an empty field leave url
        // null and do not set the flag.
        if ((null == mSchool.url ? "" : mSchool.url).equals(tmpStr)) {
            school.url = null;
        } else {
            // A changed url must match Patterns.WEB_URL; otherwise a dialog is shown and the
            // method returns before anything is sent.
            if (!Patterns.WEB_URL.matcher(et_schoolWebsite.getText()).matches()) {
                new AlertDialog.Builder(this).setMessage(R.string.url_invalid).setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK the field is focused and selected, and the keyboard is toggled, so
                        // the user can retype the url at once.
                        dialog.dismiss();
                        et_schoolWebsite.requestFocus();
                        et_schoolWebsite.selectAll();
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.toggleSoftInputFromWindow(et_schoolWebsite.getApplicationWindowToken(), 0, 0);
                    }
                }).show();
                return;
            } else {
                school.url = tmpStr;
                isNeedUpdate = true;
            }
        }
        // Reached only when the url is unchanged or valid.
        updateSchoolInfo(school);
    }

    private void updateSchoolInfo(School school) {
        if (!isNeedUpdate) {
            finish();
        } else {
            if (school != null) {
                // closeProgressBar runs first in both outcomes. Code 0 shows a success toast and
                // closes the screen; any other code shows a failure toast and keeps the edits for
                // another try.
                TaskUtil.TaskThread thread = TaskUtil.executeProtocol(SchoolProtocol.modifySchoolProtocol(school), new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int resultCode, XddException exception) {
                        closeProgressBar();
                        if (resultCode == 0) {
                            activityToast.show(R.string.common_modify_succeed, Toast.LENGTH_LONG);
                            finish();
                        } else {
                            activityToast.show(R.string.common_modify_fail, Toast.LENGTH_LONG);
                        }
                    }

                });
                registerThread(thread);
                // The progress bar is tied to the registered thread and is closed in onComplete.
                startProgressBar(R.string.processing_send, thread);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Request 26 is the photo picker; on RESULT_OK the icon and cover are reloaded.
        case 26:
            if (resultCode == RESULT_OK) {
                updateIconAndCover();
            }
            break;

        case 50:
            // Request 50 is the description editor. Its text replaces mSchoolDesc and onResume
            // shows it; a cancelled editor leaves the old text.
            if (resultCode == RESULT_OK && data != null) {
                mSchoolDesc = data.getStringExtra("com.brinotro.xdddev.yuan.String");
            }
            break;
        }
    }

    private void chooseImage(int type) {
        Intent it = new Intent(this, PhotoGridActivity.class);
        it.putExtra("com.brinotro.xdddev.yuan.Type", type);
        it.putExtra("com.brinotro.xdd.medal_grid.student_id", mUser.id);
        startActivityForResultWithTitle(it, 26, curTitle);
    }

    private void updateIconAndCover() {
        // The picker's result Intent is not read; the new images come from the stored user, and
        // only cover and icon are copied onto mUser.
        User u = UserDao.getUserByID(mUser.id);
        mUser.cover = u.cover;
        mUser.icon = u.icon;
        ImageLoader.loadUserIcon(iv_userIcn, this, mUser);
        ImageLoader.load(DownloadedImageManager.getInstance(), mUser.cover, ImageProtocol.Shrink.THUMBNAIL, iv_coverIcn, this);
    }

    public void editDesc() {
        // Opens the editor with a title, a hint, the current mSchoolDesc and the 200-character
        // limit; the result returns under request code 50.
        Intent intent = new Intent(this, MultilineEditorActivity.class);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text", getString(R.string.school_desc_edit));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.hint_text", getString(R.string.school_desc));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.input_text", mSchoolDesc);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", SCHOOL_DESC_TEXT_LENGTH_MAX);
        startActivityForResult(intent, 50);
    }

}

/*
 * Edits the signed-in user's profile. Rows cover number, name, gender, description, URL, area,
 * birthday with a lunar toggle, icon and cover. The working object mProfile comes from
 * ProfileDao.getCurrent().copy() after a fetch, or from the saved-instance bundle. Name,
 * description and image changes go through child activities whose results return in
 * onActivityResult. updateProfile copies widget values back into mProfile, which is compared by
 * equals with ProfileDao.getCurrent() to decide whether to ask before leaving or to send an
 * update. Gender, lunar flag and birthday are written into mProfile directly by their dialogs and
 * click handlers.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.AreaDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Area;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.AreaAdapter;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.widget.KAlertDialog;
import com.brinotro.xdddev.yuan.util.ChineseCalendarAdvanced;
import com.brinotro.xdddev.yuan.util.DateUtil;
import com.brinotro.xdddev.yuan.util.ViewUtils;
import com.brinotro.xdddev.yuan.views.CircularImage;
import com.brinotro.xdddev.yuan.views.DatePicker;
import com.brinotro.xdddev.yuan.views.DatePickerDialog;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.Calendar;
import java.util.regex.Pattern;

public class ProfileEditActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    /**
     * Bundle key for mProfile. It is written in onSaveInstanceState and read in both onCreate and
     * onRestoreInstanceState.
     */
    private static final String SAVED_BUNDLE_PROFILE_EDIT_PROFILE = "com.brinotro.xdddev.profile_edit.profile";

    /**
     * Request code for SingleEditorActivity. Its result only sets nameChanged; the name itself is
     * read back in onResume.
     */
    private static final int REQEST_CODE = 0; // 修改姓名请求标示

    /**
     * chooseImage sends the opposite constant as the Type extra, and onActivityResult reads it the
     * same crossed way: a returned SET_COVER refreshes the icon and SET_PHOTO refreshes the cover.
     * Both places must change together.
     */
    private static final int SET_COVER = 0;

    private static final int SET_PHOTO = 1;

    private CircularImage mIconPreview; // 头像预览

    private ImageView mCoverPreview; // 封面预览

    /**
     * Working copy of the profile. It stays null until a fetch completes or a bundle restores it,
     * and several handlers return early or start a fetch while it is null.
     */
    private Profile mProfile; // 用户信息

    /**
     * Passed to MultilineEditorActivity as its maximum text length.
     */
    private final int USER_DESC_TEXT_LENGTH_MAX = 500;

    private AreaAdapter areaAdapter;

    private String userId;

    /**
     * Set by the first area dialog and read to load the city list for the second.
     */
    private Area province;

    /**
     * Set by the city dialog or by updateItems from profile.area. updateProfile copies city.code
     * into mProfile.area.
     */
    private Area city;

    private EditText mPersonUrl;// 网址

    private EditText mEditFirstName; // 姓名

    /**
     * When true, onResume refreshes only the name from ProfileDao instead of redrawing every row,
     * so other unsaved edits stay visible.
     */
    private boolean nameChanged = false;
    
    private TextView mDecs; // 用户简介

    private TextView mEditGender; // 修改性别

    private TextView mLocation; // 位置

    private TextView mEditBirthday; // 修改生日

    private TextView mTextDoudouNumber; // 豆豆号

    private ImageView lunarCheckBox;// 农历

    /**
     * Description text kept apart from mProfile.desc so that a profile reload after returning from
     * the editor does not overwrite it (see mIsFromDesc).
     */
    private String mUserDesc = null; // 用户的描述简介

    /**
     * loadProfile is called with !isResuming, so the progress bar is shown while this is false.
     */
    private boolean  isResuming;

    /**
     * Mirrors mProfile.lunar == 1 and the check image. The birthday stub toggles it and
     * updateItems resets it.
     */
    private boolean isLunarChecked;

    /**
     * Set when the description editor returns text; loadProfile then keeps mUserDesc instead of
     * taking the fetched desc.
     */
    private boolean mIsFromDesc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_edit_activity);

        // Setup runs only when the inherited mInitViewFail flag is false.
        if (!mInitViewFail) {
            curTitle = getResources().getString(R.string.profile_edit);
            TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.profile_edit_title);
            mTitleActionBar.setTitleActionBarListener(this);
            // Left button is cancel and right is done; onActionButtonClicked maps them to
            // onBackPressed and updateProfile(true).
            mTitleActionBar.setTitleActionBar(1, 
                    getResources().getString(R.string.common_cancel), preTitlePicId, curTitle, 
                    getResources().getString(R.string.common_done));
            
            isResuming = false;
            userId = AccountDao.getCurrentUserId();
            // Views are looked up before onResume so that updateItems can fill them.
            setViews();           
            // A restored mProfile makes onResume skip the fetch and call updateItems. mUserDesc is
            // reseeded from desc, which updateProfile(false) filled from the screen before saving.
            if (savedInstanceState != null) {
                mProfile = (Profile)savedInstanceState.getSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE);
                if (mProfile != null) {
                    mUserDesc = mProfile.desc;
                }
            }
        }
    }
       
    @Override
    protected void onResume() {
        super.onResume();
        // Three cases: no profile yet means fetch; returning from the name editor with a change
        // means refresh the name only; otherwise redraw all rows from mProfile.
        if (mProfile == null) {
            loadProfile(!isResuming);
        } else if(nameChanged) {
            // The name editor receives mProfile.id and stores the name itself, so only the name is
            // taken from the stored profile and other pending edits in mProfile survive.
            mProfile.name = ProfileDao.getCurrent().name;
            EmotionManager.dealContent(mEditFirstName, mProfile.getFullName());
        } else {
            updateItems();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and before onResume, so onResume sees the restored object. mUserDesc
        // is not reset here.
        if (savedInstanceState != null) {
            mProfile = (Profile)savedInstanceState.getSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies area, description and raw URL text into mProfile without validating or uploading,
        // so unsaved edits survive recreation. If mProfile is null, null is saved.
        updateProfile(false);
        outState.putSerializable(SAVED_BUNDLE_PROFILE_EDIT_PROFILE, mProfile);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onBackPressed() {
        updateProfile(false);
        // Widget values are synced first so the equals check sees current edits. Any difference
        // prompts before discarding; a null mProfile leaves at once.
        if (mProfile != null && !mProfile.equals(ProfileDao.getCurrent())) {
            showConfirmDialog();
        } else {
            finish();
            overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
        }
    }
    
    /**
     * OK discards the edits and closes with the slide animation; Cancel keeps the screen open.
     */
    private void showConfirmDialog() {
        new KAlertDialog.Builder(this).setTitle(R.string.profile_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           ProfileEditActivity.this.finish();
                           ProfileEditActivity.this.overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
                           dialog.dismiss();
                       }
                     })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                      }).show();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // Gender chooser, requested with showDialogEx(7) from the gender row.
        if (id == 7) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.settings_alert_title_gender)
                    .setItems(R.array.setting_gender_items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // loadProfile only starts a fetch and mProfile is assigned in its
                            // completion callback. If it is still null here, the chosen item is
                            // dropped.
                            if (mProfile == null) {
                                loadProfile(!isResuming);
                                if (mProfile == null) {
                                    return;
                                }
                            }
                            // List positions map to stored codes: 0 male → 2, 1 female → 1, 2
                            // cleared → 0, the same codes updateItems reads.
                            switch (which) {
                                case 0:
                                    mEditGender.setText(R.string.str_gender_male);
                                    mProfile.gender = 2;
                                    break;
                                case 1:
                                    mEditGender.setText(R.string.str_gender_female);
                                    mProfile.gender = 1;
                                    break;
                                case 2:
                                    mEditGender.setText("");
                                    mProfile.gender = 0;
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    }).create();

        } else if (id == 4) {
            // Birthday picker, opened only from mEditBirthday, whose click returns while mProfile
            // is null. The start date is the stored birthday, or today when it is null or at epoch
            // 0.
            Calendar c;
            if (mProfile.birthDay != null && mProfile.birthDay.getTimeInMillis() != 0) {
                c = mProfile.birthDay;
            } else {
                c = Calendar.getInstance();
            }
            dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth,
                        boolean isLeapMonth) {
                    // In solar mode the picked date is stored directly. Calendar.set(y, m, d)
                    // keeps the current time of day from getInstance.
                    if (mProfile.lunar == 0) {
                        Calendar result = Calendar.getInstance();
                        result.set(year, monthOfYear, dayOfMonth);
                        mProfile.birthDay = result;
                        mEditBirthday.setText(DateUtil.getShortDateFormat()
                                .format(result.getTime()));
                    } else {
                        // In lunar mode the picker values are lunar. They are converted with
                        // Lunar2Solar so birthDay always holds a solar date, while the label shows
                        // the lunar date as picked.
                        ChineseCalendarAdvanced.MyCal myCal = new ChineseCalendarAdvanced.MyCal();
                        myCal.year = year;
                        myCal.day = dayOfMonth;
                        myCal.month = monthOfYear;
                        myCal.isLeap = isLeapMonth;
                        ChineseCalendarAdvanced.MyCal result = ChineseCalendarAdvanced.Lunar2Solar(myCal);
                        Calendar cal = Calendar.getInstance();
                        cal.set(result.year, result.month, result.day);
                        mProfile.birthDay = cal;
                        mEditBirthday.setText(DateUtil.formatChineseCalControlTitle(myCal));
                    }
                    // removeDialog drops the managed dialog so the next request builds it again
                    // with the current birthday and lunar mode instead of reusing the old
                    // instance.
                    XddApp.handler.postDelayed(new RemoveDialog(), 500);
                }
            }, new DatePickerDialog.OnCancel() {
                @Override
                public void OnCancelAction() {
                    XddApp.handler.postDelayed(new RemoveDialog(), 500);
                }
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    mProfile.lunar == 1);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Posted with a delay after the date dialog closes and discards managed dialog 4.
     */
    private class RemoveDialog implements Runnable {
        @Override
        public void run() {
            removeDialog(4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 50 is the description editor, REQEST_CODE the name editor, 26 the photo
        // grid.
        switch (requestCode) {
            case 50:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        mIsFromDesc = true;
                        // The text is shown and kept in mUserDesc. It reaches mProfile.desc only
                        // when updateProfile reads mDecs.
                        mUserDesc = data.getStringExtra("com.brinotro.xdddev.yuan.String");
                        EmotionManager.dealContent(mDecs,mUserDesc);
                    }
                }
                break;
            case REQEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Only a flag comes back. onResume runs after this callback and applies
                        // the new name.
                        nameChanged = data.getBooleanExtra("com.brinotro.xdddev.yuan.String", false);
                    }
                }
                break;
            case 26:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && mProfile != null) {
                        // Only the icon or the cover field is copied from the stored profile, so
                        // other pending edits in mProfile are kept. A missing Type (-1) copies
                        // nothing but still reloads both images.
                        int type = data.getIntExtra("com.brinotro.xdddev.yuan.Type", -1);
                        Profile profile = ProfileDao.getCurrent();
                        if (profile != null) {
                            if (type == SET_COVER) {
                                mProfile.icon = profile.icon;
                            } else if (type == SET_PHOTO) {
                                mProfile.cover = profile.cover;
                            }
                            updateIconAndCover();
                        }
                    }
                }
                break;
                
            default:
                break;
        }
    }

    /**
     * Opens PhotoGridActivity for the user under request 26. The Type extra is crossed as
     * described at SET_COVER.
     */
    private void chooseImage(int toSet) {
        Intent intent = new Intent(this, PhotoGridActivity.class);
        intent.putExtra("com.brinotro.xdd.medal_grid.student_id", userId);
        if (toSet == SET_PHOTO) {
            intent.putExtra("com.brinotro.xdddev.yuan.Type", SET_COVER);
        } else {
            intent.putExtra("com.brinotro.xdddev.yuan.Type", SET_PHOTO);
        }
        startActivityForResultWithTitle(intent, 26, curTitle);
    }

    /**
     * The completion reads the result from ProfileDao.getCurrent(), not from the protocol. If that
     * is null and no earlier mProfile exists, it shows a toast and closes the screen.
     */
    private void loadProfile(boolean isShowProgressBar) {
        if (isShowProgressBar) {
            startProgressBar(R.string.processing_setting_info, null);
        }
        ProfileProtocol protocol = ProfileProtocol.getFetchProtocol();

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int taskCode, XddException taskException) {
                Profile currentProfile = ProfileDao.getCurrent();
                if(currentProfile != null) {
                    // Replaces the whole working object, so any unsaved edits held in the previous
                    // mProfile are lost on a reload.
                    mProfile = currentProfile.copy();
                }
                if (mProfile != null) {
                    // Keeps a description that came back from the editor instead of taking the
                    // fetched one.
                    if(!mIsFromDesc){
                        mUserDesc = mProfile.desc;
                    }
                    updateItems();
                } else {
                    Toast.makeText(ProfileEditActivity.this, R.string.str_fetch_profile_fail,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }

                // A failed task is still reported even when a profile could be shown from
                // ProfileDao.
                if (taskCode != 0) {
                    onException(taskCode, taskException, -1);
                }
                closeProgressBar();
            }
        });
        registerThread(thread);
    }

    /**
     * mobile and email are cleared on mProfile before the update request is built. The completion
     * closes the screen whether or not the task succeeded, after reporting any error.
     */
    private void submitChange() {
        startProgressBar(R.string.processing_saving_settings, null, false);
        mProfile.mobile = null;
        mProfile.email = null;

        ProfileProtocol protocol = ProfileProtocol.getUpdateProtocol(mProfile);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int taskCode, XddException taskException) {
                closeProgressBar();
                if (taskCode != 0) {
                   onException(taskCode, taskException, -1);
                }
                ProfileEditActivity.this.finish();
                ProfileEditActivity.this.overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
            }
        });
        registerThread(thread);
    }

    private void setViews() {
        View view = null;
        
        // --------豆豆号--------
        view = findViewById(R.id.settings_text_doudou_number);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_doudou_number);
        mTextDoudouNumber = (TextView)view.findViewById(R.id.setting_text_value);
        
        // --------名字--------
        view = findViewById(R.id.settings_edit_firstname);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_first_name);
        mEditFirstName = (EditText) view.findViewById(R.id.setting_edit_value);
        mEditFirstName.setOnClickListener(modifiedNameListener);
        // The name field cannot take focus; a tap on it or on its row opens SingleEditorActivity
        // through modifiedNameListener.
        mEditFirstName.setFocusable(false);
        view.setOnClickListener(modifiedNameListener);
        ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrow);
        ivArrow.setVisibility(View.VISIBLE);

        // -------性别-------
        view = findViewById(R.id.settings_text_gender);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_gender);
        mEditGender = (TextView) view.findViewById(R.id.setting_text_value);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard before the gender list opens, for example when the URL field
                // had focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditGender.getApplicationWindowToken(),0);
                showDialogEx(7);
            }
        });
        ImageView ivArrow1 = (ImageView) view.findViewById(R.id.item_arrow);
        ivArrow1.setVisibility(View.VISIBLE);

        // ------简介------
        view = findViewById(R.id.settings_edit_information);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_decs);
        mDecs = (TextView) view.findViewById(R.id.setting_text_value);
        ImageView ivArrow2 = (ImageView) view.findViewById(R.id.item_arrow);
        ivArrow2.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDesc();
            }
        });
        
        // ------网址-----
        view = findViewById(R.id.settings_edit_person_url);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_person_url);
        mPersonUrl = (EditText) view.findViewById(R.id.setting_edit_value);
        mPersonUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ImageView ivArrow3 = (ImageView) view.findViewById(R.id.item_arrow);
        ivArrow3.setVisibility(View.VISIBLE);

        // --------位置--------
        view = findViewById(R.id.settings_edit_location);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_location);
        mLocation = (TextView) view.findViewById(R.id.setting_text_value);
        // Only the value view opens the province list; the city list follows from
        // AreaDialogListener.
        mLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showSetAreaDialog(0);
            }
        });

        // Created once with the top level list; showSetAreaDialog reloads it before each dialog.
        areaAdapter = new AreaAdapter();
        areaAdapter.loadData(null, 0);
        ImageView ivArrow4 = (ImageView) view.findViewById(R.id.item_arrow);
        ivArrow4.setVisibility(View.VISIBLE);
        
        // ---------生日--------
        view = findViewById(R.id.settings_edit_birthday);      
        View birStub=(View)view.findViewById(R.id.bithday_stub);
        birStub.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.setting_key)).setText(R.string.str_birthday);
        lunarCheckBox = (ImageView)view.findViewById(R.id.checkBox_for_chinese_cal);
        
        // Toggles lunar mode in isLunarChecked, mProfile.lunar and the check image, then redraws
        // an existing birthday in the new calendar. The stored solar date does not change. The
        // null guard works as in the gender dialog.
        birStub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mProfile == null) {
                    loadProfile(!isResuming);
                    if (mProfile == null) {
                        return;
                    }
                }
                if (isLunarChecked == false) {
                    isLunarChecked = true;
                    mProfile.lunar = 1;
                    lunarCheckBox.setImageResource(R.drawable.school_item_checked);
                } else {
                    isLunarChecked = false;
                    mProfile.lunar = 0;
                    lunarCheckBox.setImageResource(R.drawable.school_item_unchecked);
                }
                if (mProfile.birthDay != null
                        && mProfile.birthDay.getTimeInMillis() != 0) {
                    setBirthdayTv();
                }
            }
        });
        lunarCheckBox.setVisibility(View.VISIBLE);
        view.findViewById(R.id.chinese_cal_edit_tip).setVisibility(View.VISIBLE);
        mEditBirthday = (TextView) view.findViewById(R.id.setting_text_value);
        // The date dialog reads mProfile as it is built, so nothing opens before the profile is
        // loaded.
        mEditBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mProfile == null) {
                    return;
                }
                showDialogEx(4);
            }
        });
        
        ImageView ivArrow5 = (ImageView)view.findViewById(R.id.item_arrow);
        ivArrow5.setVisibility(View.VISIBLE);
        // Moves the birthday text 95dp from the left, converted to pixels.
        RelativeLayout.LayoutParams rl=(RelativeLayout.LayoutParams)mEditBirthday.getLayoutParams();
        rl.leftMargin=ViewUtils.dipToPx(this, 95);
        mEditBirthday.setLayoutParams(rl);
        
        
        // --------图标--------
        View mSetPicture = findViewById(R.id.settings_click_icon);
        ((TextView) mSetPicture.findViewById(R.id.setting_icon_key))
                .setText(R.string.settings_item_set_icon);
        mIconPreview = (CircularImage) mSetPicture.findViewById(R.id.setting_icon_preview);

        // --------封面--------
        View mSetCover = findViewById(R.id.settings_click_cover);
        ((TextView) mSetCover.findViewById(R.id.setting_cover_key))
                .setText(R.string.settings_item_set_cover);
        mCoverPreview = (ImageView) mSetCover.findViewById(R.id.setting_cover_preview);

        // The icon row passes SET_PHOTO and the cover row passes SET_COVER; chooseImage swaps them
        // for the child activity.
        mSetPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                chooseImage(SET_PHOTO);
            }
        });

        mSetCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                chooseImage(SET_COVER);
            }
        });
    }

    /**
     * Redraws the label from the stored solar birthday, converting with Solar2Lunar in lunar mode.
     * Its only caller checks for a non-null, non-epoch birthday first.
     */
    private void setBirthdayTv() {
        Calendar cal;
        
        if (mProfile.birthDay != null) {
            cal = mProfile.birthDay;
        } else {
            cal = Calendar.getInstance();
        }
        
        if (mProfile.lunar == 0) {
            mEditBirthday.setText(DateUtil.getShortDateFormat().format(cal.getTime()));
        } else {
            ChineseCalendarAdvanced.MyCal myCal = ChineseCalendarAdvanced
                    .Solar2Lunar(ChineseCalendarAdvanced.buildCalendarParaForSolar2Lunar(cal));
            mEditBirthday.setText(DateUtil.formatChineseCalControlTitle(myCal));
        }
    }

    /**
     * The icon is loaded from the whole profile. The cover is loaded from mProfile.cover at
     * thumbnail size.
     */
    private void updateIconAndCover() {
        ImageLoader.loadUserIcon(mIconPreview, this, mProfile);
        ImageLoader.load(DownloadedImageManager.getInstance(), mProfile.cover, ImageProtocol.Shrink.THUMBNAIL,
                mCoverPreview, this);
    }
    
    /**
     * Requires a non-null mProfile. A null or epoch-0 birthday, or a gender code outside 0 to 2,
     * leaves that row's previous text in place.
     */
    private void updateItems() {
        Profile profile = mProfile;

        mTextDoudouNumber.setText(profile.doudouNo);
        EmotionManager.dealContent(mEditFirstName, profile.getFullName());
        
        if (profile.birthDay != null
                && profile.birthDay.getTimeInMillis() != 0) {
            if (profile.lunar == 1) {
                mEditBirthday
                        .setText(DateUtil.formatChineseCalControlTitle(ChineseCalendarAdvanced.Solar2Lunar(ChineseCalendarAdvanced
                                .buildCalendarParaForSolar2Lunar(profile.birthDay))));
                isLunarChecked = true;
                lunarCheckBox.setImageResource(R.drawable.school_item_checked);
            } else {
                isLunarChecked = false;
                lunarCheckBox.setImageResource(R.drawable.school_item_unchecked);
                mEditBirthday
                        .setText(DateUtil.getShortDateFormat().format(profile.birthDay.getTime()));
            }
        }

        switch (profile.gender) {
            case 0:
                mEditGender.setText("");
                break;
            case 1:
                mEditGender.setText(R.string.str_gender_female);
                break;
            case 2:
                mEditGender.setText(R.string.str_gender_male);
                break;
        }
        
        // The description comes from mUserDesc, not profile.desc, so text returned by the editor
        // survives a redraw.
        EmotionManager.dealContent(mDecs, mUserDesc);
        if (profile.url != null && profile.url.length() > 0) {
            mPersonUrl.setText(profile.url);
        } else {
            mPersonUrl.setText("");
        }
        
        // profile.area is treated as a city only when its area has a parent code. The label is
        // province name followed by city name with no separator, and city is set so updateProfile
        // writes back the same code.
        Area area = AreaDao.getAreaByCode(profile.area);
        if (area != null && area.pcode != null && area.pcode.length() != 0) {
            city = area;
            Area areaProvince = AreaDao.getAreaByCode(area.pcode);
            if (areaProvince != null && areaProvince.name != null && areaProvince.name.length() != 0) {
                String locationString = areaProvince.name + area.name;
                mLocation.setText(locationString);
            }
        }
        updateIconAndCover();
    }

    /**
     * With isUpload false it only copies screen values into mProfile (back press, state save).
     * With true it also checks the URL and then either closes when nothing changed or submits.
     */
    private void updateProfile(boolean isUpload) {
        if (mProfile == null) {
            if (isUpload) {
                finish();
                overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
            }
            return;
        }

        // Choosing a province and dismissing the city list leaves city, and so mProfile.area,
        // unchanged.
        if (city != null && city.code != null && city.code.length() != 0) {
            mProfile.area = city.code;
        }
       
        // Takes the description as displayed in mDecs.
        mProfile.desc = mDecs.getText().toString(); //保存简介内容

        if (isUpload) {
            // A non-empty URL must match Patterns.WEB_URL as a whole. On failure the screen stays
            // open with area and description already copied but mProfile.url unchanged.
            if (mPersonUrl.getText() != null && mPersonUrl.getText().length() > 0) {
                Pattern pattern = Patterns.WEB_URL;
                boolean checkUrl = pattern.matcher(mPersonUrl.getText()).matches();
                if (!checkUrl) {
                    new AlertDialog.Builder(this).setMessage(R.string.url_invalid)
                            .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                                   mPersonUrl.requestFocus();
                                   mPersonUrl.selectAll();
                                   InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                   // Reopens the keyboard on the selected URL text so it can be
                                   // corrected.
                                   imm.toggleSoftInputFromWindow(mPersonUrl.getApplicationWindowToken(),0,0);
                               }
                              }).show();
                    return;
                }
                mProfile.url = mPersonUrl.getText().toString();
            } else {
                mProfile.url = "";
            }
        } else {
            // Without upload the text is stored as typed, with no pattern check.
            mProfile.url = mPersonUrl.getText().toString();
        }

        if (isUpload) {
            // Nothing changed, so the screen closes without a network request.
            if (mProfile.equals(ProfileDao.getCurrent())) {
                finish();
                overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
                return;
            }
            submitChange();
        }
    }

    /**
     * Builds the label from province and city names with no separator; for province "A" and city
     * "B" it shows "AB".
     */
    public void updateLocation() {
        String locationString = null;
        if (province != null) {
            if (province.name != null) {
                locationString = province.name;
            }

        }
        if (city != null) {
            if (city.name != null) {
                locationString = locationString + city.name;
            }
        }
        mLocation.setText(locationString);
    }




    /**
     * Type 0 stores the chosen province and opens the city list. Any other type stores the city
     * and redraws the label. Both dialogs share areaAdapter, so which indexes the data loaded when
     * its dialog was built.
     */
    private class AreaDialogListener implements DialogInterface.OnClickListener {
        private int type;

        public AreaDialogListener(int type) {
            this.type = type;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (type == 0) {
                province = (Area) areaAdapter.getItem(which);
                showSetAreaDialog(1);
            } else {
                city = (Area) areaAdapter.getItem(which);
                updateLocation();
            }
        }
    }

    private void showSetAreaDialog(int type) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        if (type == 0) {
            areaAdapter.loadData(null, 0);
            areaAdapter.notifyDataSetChanged();
            builder.setTitle(R.string.school_select_province);
        } else {
            // Loads the children of the chosen province, which must be set before a type 1 dialog.
            areaAdapter.loadData(province.code, 1);
            areaAdapter.notifyDataSetChanged();
            builder.setTitle(R.string.school_select_city);
        }
        builder.setAdapter(areaAdapter, new AreaDialogListener(type));

        Dialog areaDialog = builder.create();
        areaDialog.show();

    }
    
    /**
     * Opens the multiline editor with the current mUserDesc and the 500-character limit; its
     * result returns under request 50.
     */
    public void editDesc() {
        Intent intent = new Intent(this, MultilineEditorActivity.class);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text", getString(R.string.str_decs));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.brief_text", getString(R.string.str_decs));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.hint_text", getString(R.string.str_decs));
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.input_text", mUserDesc);
        intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", USER_DESC_TEXT_LENGTH_MAX);

        startActivityForResult(intent, 50);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Left acts as back, with its discard prompt; right copies the screen values, validates
        // and saves.
        switch(clicked) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            updateProfile(true);
            break;
        default:
            break;
        }
    }
    
    /**
     * Attached to both the name row and its field. It passes the profile id and does nothing
     * before the profile is loaded.
     */
    private View.OnClickListener modifiedNameListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mProfile == null) {
                return;
            }
            Intent intent = new Intent(ProfileEditActivity.this, SingleEditorActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.String", mProfile.id);
            intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text", getString(R.string.modified_name));
            intent.putExtra("com.xdddev.yuan.from.profile.edit", true);
            startActivityForResult(intent, REQEST_CODE);
        }       
    };
}

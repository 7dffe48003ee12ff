/*
 * Builds the school-management screen: it inflates a layout, hides or shows sections by the
 * current profile's role, and binds each visible row to an activity launch. onCreateView loads the
 * profile and school, sets the title, then calls initView for visibility, getLocalClasses for the
 * cached class list, and setSchoolManagerMenu to bind rows. onViewCreated then starts a background
 * class fetch, and its completion refreshes mClasses from the local store. mClasses is shared
 * between those fetch callbacks and the medal handler, which reads it to pick a class. Many rows
 * open MasterClassManageActivity with an integer mode extra chosen per row.
 */
package com.brinotro.xdddev.yuan.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.brinotro.xdddev.yuan.newadd.activity.ApplayClassManageActivity;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseFragment;
import com.brinotro.xdddev.yuan.ui.activity.AddClassActivity;
import com.brinotro.xdddev.yuan.ui.activity.CreditsActivity;
import com.brinotro.xdddev.yuan.ui.activity.CreditsDetailsActivity;
import com.brinotro.xdddev.yuan.ui.activity.MasterClassManageActivity;
import com.brinotro.xdddev.yuan.ui.activity.ScanCodeCaptureActivity;
import com.brinotro.xdddev.yuan.ui.activity.SchoolProfileEditActivity;
import com.brinotro.xdddev.yuan.ui.activity.SettingChatActivity;
import com.brinotro.xdddev.yuan.ui.activity.StudentListActivity;
import com.brinotro.xdddev.yuan.ui.activity.StudentSelectActivity;
import com.brinotro.xdddev.yuan.ui.activity.TeacherClassManageActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.views.GuidePopupView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.List;

public class ManageFragment extends BaseFragment {
    /**
     * Holds the inflated layout. initView, setMenu, createStaffMenu and initCreditsView all look
     * up views through it, so they may only run after onCreateView has assigned it.
     */
    private View rootView = null;

    /**
     * Profile read from ProfileDao in onCreateView. getClasses, getLocalClasses and
     * setSchoolManagerMenu call methods on it without a null check, so it must be non-null once
     * onCreateView has run.
     */
    private Profile mProfile;
    /**
     * School taken from the profile. It may be null, and initCreditsView checks it before asking
     * about scoreboard rights, hiding all three scoreboard rows when it is absent.
     */
    private School mSchool;
    /**
     * Popup that serves as the import menu. Its first entry leads to the code scanner, and the
     * import row only opens it.
     */
    private GuidePopupView mGuide;
    /**
     * Latest class list read from ClassDao. getLocalClasses replaces it, a failed personal fetch
     * sets it to null, and handleMedalItem reads it to decide which classes to offer.
     */
    private List<ClassEntity> mClasses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout_* attributes on the layout's root element are not
        // resolved against the container.
        rootView = inflater.inflate(R.layout.manage_fragment, null);
        mProfile = ProfileDao.getCurrent();
        if (mProfile != null) {
            mSchool = mProfile.getSchool();
        } else {
            mProfile = ProfileDao.getCurrent();
            mSchool = mProfile.getSchool();
        }
        // Must exist before setSchoolManagerMenu runs, because that method sets the guide's first
        // entry for masters and admins.
        mGuide = new GuidePopupView(getActivity());

        // 创建标题栏
        TitleActionBar mTitleActionBar = (TitleActionBar) rootView.findViewById(R.id.school_manage_title);
        String curTitle = getString(R.string.menu_school_manage);
        mTitleActionBar.setTitleActionBar(2, null, 0, curTitle, null);

        // The order matters. initView first hides role-specific sections, getLocalClasses then
        // fills mClasses from the local store so the medal row works before any network reply, and
        // setSchoolManagerMenu finally binds labels and listeners. setMenu never changes a row's
        // own visibility, so anything initView hid stays hidden.
        initView();
        getLocalClasses();
        setSchoolManagerMenu();

        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// The fetch starts only once the view exists. Its completion re-reads the local store
    	// rather than taking a list from the callback.
    	getClasses();
    }
    
    /**
     * Picks the fetch by role. A school manager gets the cached school classes immediately and a
     * fetch by current school id; anyone else gets a fetch of their own classes. In both cases a
     * result of 0 means success and triggers a re-read, and any other value goes to onException
     * with -1. Each thread is handed to registerThread.
     */
    private void getClasses() {
        if (mProfile.isManagingSchool()) {
            mClasses = ClassDao.getSchoolClasses(true);
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(ClassProtocol.getFetchClassBySchoolProtocol(mProfile
                    .getCurrentSchoolId()), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int whatFailed, XddException e) {
                    if (whatFailed == 0) {
                        getLocalClasses();
                    } else {
                        onException(whatFailed, e, -1);
                    }
                }
            });
            registerThread(thread);
        } else {
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(ClassProtocol.getFetchMyClassProtocol(),
                    new TaskUtil.ProtocolCompletion() {
                        @Override
                        public void onComplete(int whatFailed, XddException e) {
                            if (whatFailed == 0) {
                                getLocalClasses();
                            } else {
                                // Clearing the list on failure makes handleMedalItem fall back to
                                // the profile's chargeOf ids instead of a stale class list.
                                mClasses = null;
                                onException(whatFailed, e, -1);
                            }
                        }
                    });
            registerThread(thread);
        }

    }
    /**
     * Chooses the store query by the same isManagingSchool test as getClasses, so the cached list
     * and the fetched list always come from the same query.
     */
    private void getLocalClasses() {
        if (mProfile.isManagingSchool()) {
            mClasses = ClassDao.getSchoolClasses(true);
        } else {
            mClasses = ClassDao.getMyClasses(true);
        }
    }
    /**
     * Only teacher, form master and doctor profiles are adjusted here. Any other profile keeps the
     * visibility defined in the layout XML. The checks run in order, so a profile that answers
     * true to isTeacher gets the teacher layout even if it also answers true to a later test.
     */
    private void initView() {
        LinearLayout ll_set_kindergarten = (LinearLayout) rootView.findViewById(R.id.ll_set_kindergarten);
        LinearLayout ll_staff_manager = (LinearLayout) rootView.findViewById(R.id.hq_staff_manage_item_layout);
        LinearLayout ll_staff_manager_item = (LinearLayout) rootView.findViewById(R.id.staff_manage_item_layout);
        TextView tv_school_manager = (TextView) rootView.findViewById(R.id.tv_school_manage_class);
        LinearLayout ll_class_manager = (LinearLayout) rootView.findViewById(R.id.ll_classes_manager);

        LinearLayout ll_daily_check = (LinearLayout) rootView.findViewById(R.id.ll_daily_check);
        TextView tv_check_daily = (TextView) rootView.findViewById(R.id.tv_check_daily);
        LinearLayout ll_teacher_check = (LinearLayout) rootView.findViewById(R.id.ll_teacher_check);
        LinearLayout ll_medal = (LinearLayout) rootView.findViewById(R.id.ll_item_medal);

        TextView tv_set_classes_info = (TextView) rootView.findViewById(R.id.tv_set_classes_info);
        LinearLayout ll_classes_view = (LinearLayout) rootView.findViewById(R.id.ll_classes_view);
        // Unlike most methods here, this one tolerates a missing profile and then simply leaves
        // every section as the layout defines it.
        if (mProfile != null) {
            if (mProfile.isTeacher()) {
                ll_set_kindergarten.setVisibility(View.GONE);
                ll_staff_manager.setVisibility(View.GONE);
                ll_staff_manager_item.setVisibility(View.GONE);
                tv_school_manager.setVisibility(View.GONE);
                ll_class_manager.setVisibility(View.GONE);
                ll_daily_check.setVisibility(View.GONE);

                // Teachers see the daily-check heading, the teacher check group and the medal row.
                // setSchoolManagerMenu binds the check-in, check-out, health and medal rows only
                // for teachers.
                tv_check_daily.setVisibility(View.VISIBLE);
                ll_teacher_check.setVisibility(View.VISIBLE);
                ll_medal.setVisibility(View.VISIBLE);

                tv_set_classes_info.setVisibility(View.VISIBLE);
                ll_classes_view.setVisibility(View.VISIBLE);
            } else if (mProfile.isFormMaster()) {
                ll_set_kindergarten.setVisibility(View.GONE);
                ll_staff_manager.setVisibility(View.GONE);
                ll_staff_manager_item.setVisibility(View.GONE);
                tv_school_manager.setVisibility(View.GONE);
                ll_class_manager.setVisibility(View.GONE);

                tv_set_classes_info.setVisibility(View.VISIBLE);
                ll_classes_view.setVisibility(View.VISIBLE);
            } else if (mProfile.isDoctor()) {
                ll_set_kindergarten.setVisibility(View.GONE);
                ll_staff_manager.setVisibility(View.GONE);
                ll_staff_manager_item.setVisibility(View.GONE);
                tv_school_manager.setVisibility(View.GONE);
                ll_class_manager.setVisibility(View.GONE);
                ll_daily_check.setVisibility(View.GONE);

                // Doctors share the teacher check group, but their check-in and check-out rows are
                // hidden. setSchoolManagerMenu binds those two rows only for teachers, while the
                // daily health row is bound for doctors as well.
                tv_check_daily.setVisibility(View.VISIBLE);
                // 医生
                View check_in_daily = (View) rootView.findViewById(R.id.check_in_daily);
                View check_out_daily = (View) rootView.findViewById(R.id.check_out_daily);
                check_in_daily.setVisibility(View.GONE);
                check_out_daily.setVisibility(View.GONE);
                ll_teacher_check.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * No arguments bundle is set, because all state is loaded from the DAOs in onCreateView.
     */
    public static ManageFragment newInstance() {
        ManageFragment manageBoard = new ManageFragment();
        return manageBoard;
    }

    /**
     * The role blocks below are not exclusive. A profile that passes several checks gets every
     * matching block bound, and initCreditsView runs at the end whatever the role.
     */
    private void setSchoolManagerMenu() {
        // 园管理
        if (mProfile.isMaster() || mProfile.isAdmin()) {

            // The guide's first entry closes the popup before opening the scanner, so the popup is
            // gone when the scanner returns.
            mGuide.setFirstSignContent(getString(R.string.edit_kindergarten_scan_code_text),
                    getString(R.string.edit_kindergarten_scan_code), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mGuide.closeMenu();
                            switchToScanCodeActivity();
                        }
                    });
            // 导入园通讯录
            setMenu(R.drawable.ic_manager_import, R.id.school_manage_import_school_message,
                    R.string.menu_import_school_message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mGuide.showMenu();
                        }
                    });
            // 编辑园资料
            setMenu(R.drawable.ic_manager_kindergarten_profile, R.id.school_manage_setting_school_item,
                    R.string.common_school_profile, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startSettingProfileActivity();
                        }
                    });
            
            // 聊天设置
            setMenu(R.drawable.ic_manager_chat, R.id.chat_setting, R.string.settings_chat, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startChatSettingActivity();
                }
            });

            // 员工管理
            createStaffMenu();

            // 查看班级动态
            setMenu(R.drawable.ic_manager_active, R.id.view_class_active_item, R.string.view_parent_active_item,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each integer passed to startClassManageActivity selects the mode of
                            // MasterClassManageActivity and pairs with this row's label. Rows here
                            // use 0, 1, 2, 3, 5, 8, 9, 10, 11, and initCreditsView uses 7.
                            startClassManageActivity(0);
                        }
                    });
            // 管理班级学生
            setMenu(R.drawable.ic_manager_class_student, R.id.manage_student_item, R.string.common_manager_class,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startClassManageActivity(1);
                        }
                    });

            // 设置班级老师
            setMenu(R.drawable.ic_manager_class_teacher, R.id.set_teacher_item, R.string.common_set_teacher_class,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startClassManageActivity(2);
                        }
                    });

            // 创建新班级
            setMenu(R.drawable.ic_manager_new_class, R.id.create_class_item, R.string.common_create_class,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startAddClassActivity();
                        }
                    });

            // 升级班级
            setMenu(R.drawable.ic_manager_updrade, R.id.promote_class_item, R.string.common_promote_class,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startClassManageActivity(3);
                        }
                    });
            // 修改班级
            setMenu(R.drawable.ic_manager_class_name, R.id.modified_class_item, R.string.common_modified_class, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startClassManageActivity(5);
                }
            });

        }
        // 集体考勤 园长/管理员/班主任可见
        if (mProfile.isAdmin() || mProfile.isMaster() || mProfile.isFormMaster()) {
            // Collective attendance is bound for admins, masters and form masters. initView leaves
            // ll_daily_check visible for form masters and hides it for teachers and doctors.
            setMenu(R.drawable.xic_manager_daily_check, R.id.daily_check_item, R.string.menu_daily_check_multi,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startClassManageActivity(8);
                        }
                    });
        }

        // 考勤/出园 老师可见
        if (mProfile.isTeacher()) {
            // 入园
            setMenu(R.drawable.ic_manager_enter, R.id.check_in_daily, R.string.menu_daily_check_in,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startClassManageActivity(9);
                        }
                    });
            // 出园
            setMenu(R.drawable.ic_manager_leave, R.id.check_out_daily, R.string.menu_daily_check_out,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startClassManageActivity(10);
                        }
                    });
        }
        // 每日健康 老师/医生可见
        if (mProfile.isTeacher() || mProfile.isDoctor()) {
            // 每日健康
            setMenu(R.drawable.ic_manager_check, R.id.check_daily, R.string.menu_daily_check_health,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startClassManageActivity(11);
                        }
                    });
        }
        // The medal row is bound only for teachers, and handleMedalItem itself does nothing for
        // masters.
        if (mProfile.isTeacher()) {
    	    // 晒勋章
            setMenu(R.drawable.ic_manager_medal, R.id.item_medal_layout, R.string.menu_medal_issuing, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleMedalItem();
                }
            });
        }
        // Opens TeacherClassManageActivity with no extras for teachers and form masters.
        if (mProfile.isTeacher() || mProfile.isFormMaster()) {
            setMenu(R.drawable.ic_manager_class, R.id.item_class_manager, R.string.menu_class_manager,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startManagerClassIconAndCover();
                        }
                    });
        }
        // Runs for every role, because scoreboard visibility is decided by the school's rules
        // rather than by the role checks above.
        initCreditsView();
    }

    /**
     * Converts each label with EmotionManager.buildExpression at the text size of the menu item
     * layout, then shows the spans in a dialog list that uses that same layout. The listener's
     * which index matches the position in str_array, and the cancel button has no listener, so it
     * only closes the dialog.
     */
    private void showListDialog(String[] str_array, DialogInterface.OnClickListener onClickListener) {
        SpannableString[] inputStrArray = null;
        inputStrArray = new SpannableString[str_array.length];
        // This view is inflated only to read the item text size and is never shown.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.common_string_menu_item, null);
        TextView textView = (TextView) view.findViewById(R.id.menu_item_text);
        for (int i = 0; i < str_array.length; i++) {

            inputStrArray[i] = EmotionManager.buildExpression(str_array[i], textView.getTextSize());
        }

        new AlertDialog.Builder(getActivity()).setAdapter(
                new ArrayAdapter<SpannableString>(getActivity(), R.layout.common_string_menu_item,
                        R.id.menu_item_text, inputStrArray), onClickListener).setNegativeButton(

        getString(R.string.common_cancel), null).show();
    }

    private void initCreditsView() {
        // Each scoreboard item is hidden unless the school lets this role view it.
        View teacherCredits = (View) rootView.findViewById(R.id.teacher_credits);
        View classCredits = (View) rootView.findViewById(R.id.class_credits);
        View parentCredits = (View) rootView.findViewById(R.id.parent_credits);

        // mProfile.who is passed as the role for each permission check. Teacher and class
        // scoreboards open CreditsActivity with flags 1 and 2, while the parents scoreboard opens
        // MasterClassManageActivity in mode 7.
        if (mSchool != null && mSchool.canViewTeacherCredits(mProfile.who)) {
            setMenu(R.drawable.ic_manager_credits, R.id.teacher_credits, R.string.menu_teacher_scoreboard,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCreditsActivity(1);
                        }
                    });
        } else {
            teacherCredits.setVisibility(View.GONE);
        }

        if (mSchool != null && mSchool.canViewClassCredits(mProfile.who)) {
            setMenu(R.drawable.ic_manager_credits, R.id.class_credits, R.string.menu_class_scoreboard,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCreditsActivity(2);
                        }
                    });
        } else {
            classCredits.setVisibility(View.GONE);
        }

        if (mSchool != null && mSchool.canViewParentsCredits(mProfile.who)) {
            setMenu(R.drawable.ic_manager_credits, R.id.parent_credits, R.string.menu_parents_scoreboard,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startClassManageActivity(7);
                        }
                    });
        } else {
            parentCredits.setVisibility(View.GONE);
        }
    }

    /**
     * Flags 1 and 2 are passed through unchanged to CreditsActivity. Flag 3 opens
     * CreditsDetailsActivity with flag 1 and the profile id. Any other value launches nothing but
     * still applies the transition, and the shown callers pass only 1 and 2.
     */
    private void startCreditsActivity(int flag) {
        if (flag == 3) {
            Intent intent = new Intent(getActivity(), CreditsDetailsActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.flag", 1);
            intent.putExtra("com.brinotro.xdddev.yuan.String", mProfile.id);
            startActivityWithTitle(intent);
        } else if (flag == 2) {
            Intent intent = new Intent(getActivity(), CreditsActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.flag", flag);
            startActivityWithTitle(intent);
        } else if (flag == 1) {
            Intent intent = new Intent(getActivity(), CreditsActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.flag", flag);
            startActivityWithTitle(intent);
        }
        // Overrides the animation of the launch just made, so this call must come after
        // startActivityWithTitle.
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }

    private void startManagerClassIconAndCover() {
        Intent intent = new Intent(getActivity(), TeacherClassManageActivity.class);
        startActivity(intent);
    }

    /**
     * Opens ApplayClassManageActivity with no extras.
     */
    private void startManagerClassApplay() {
        Intent intent = new Intent(getActivity(), ApplayClassManageActivity.class);
        startActivity(intent);
    }

    /**
     * Builds parallel name and id arrays and then issues medals for one class. The source is
     * mClasses when it is non-empty, and otherwise the profile's chargeOf ids; if neither has
     * entries, it shows a toast and returns. With exactly one entry it skips the dialog. For
     * example, with three classes it shows three names, and tapping the third issues medals for
     * ids[2]. Masters get no action.
     */
    private void handleMedalItem() {
        if (!mProfile.isMaster()) {
            String[] names = null;
            String[] ids = null;
            int size;
            if (mClasses != null && mClasses.size() > 0) {
                size = mClasses.size();
                if (size > 0) {
                    names = new String[size];
                    ids = new String[size];
                    for (int i = 0; i < size; i++) {
                        // Each class is resolved to a User through the class's userId. That user's
                        // full name becomes the label and its id is what issueMedals receives, so
                        // every id must resolve to a stored user.
                        String id = mClasses.get(i).userId;
                        User user = UserDao.getUserByID(id);
                        names[i] = user.getFullName();
                        ids[i] = user.id;
                    }
                }
            } else {
                if (mProfile.chargeOf != null && mProfile.chargeOf.size() > 0) {
                    size = mProfile.chargeOf.size();
                    if (size > 0) {
                        names = new String[size];
                        ids = new String[size];
                        for (int i = 0; i < size; i++) {
                            // In the fallback, chargeOf entries are user ids themselves. This path
                            // labels each item with user.name instead of getFullName.
                            String id = mProfile.chargeOf.get(i);
                            User user = UserDao.getUserByID(id);
                            names[i] = user.name;
                            ids[i] = user.id;
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (size == 0) {
                Toast.makeText(getActivity(), R.string.menu_toast_none_manage_class, Toast.LENGTH_SHORT).show();
            } else if (size == 1) {
                issueMedals(ids[0]);
            } else {
                // ids is assigned more than once above, so it is not effectively final and the
                // anonymous listener cannot capture it directly. The final copy is what the
                // listener reads.
                final String[] selectedIds = ids;
                if (names != null) {
                    showListDialog(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int which) {
                            // The list is re-read here only to test for null. The chosen id still
                            // comes from selectedIds, so the index maps to the list as it was when
                            // the dialog opened.
                            getLocalClasses();
                            if(mClasses != null){
                                issueMedals(selectedIds[which]);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The id handed over is a class's user id, which StudentSelectActivity receives under the
     * medal grid key.
     */
    private void issueMedals(String class_id) {
        Intent intent = new Intent(getActivity(), StudentSelectActivity.class);
        intent.putExtra("com.brinotro.xdd.medal_grid.class_user_id", class_id);
        startActivityWithTitle(intent);
    }

    /**
     * The row found by viewId must contain select_tv, iv_icon and item_arrow. This overload sets a
     * string resource as the label, makes the icon and arrow visible, and attaches the listener,
     * but never changes the row's own visibility.
     */
    private void setMenu(int drawable, int viewId, int resId, View.OnClickListener listener) {
        View view = rootView.findViewById(viewId);
        TextView lable = (TextView) view.findViewById(R.id.select_tv);
        lable.setText(resId);
        ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(drawable);

        view.setOnClickListener(listener);
        ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrow);
        ivArrow.setVisibility(View.VISIBLE);
    }

    /**
     * Same as the resource overload, but it takes literal text. createStaffMenu uses it to show
     * school names.
     */
    private void setMenu(int drawable, int viewId, String text, View.OnClickListener listener) {
        View view = rootView.findViewById(viewId);
        TextView lable2 = (TextView) view.findViewById(R.id.select_tv);
        lable2.setText(text);
        view.setOnClickListener(listener);
        ImageView icon = (ImageView) view.findViewById(R.id.iv_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(drawable);
        ImageView ivArrow = (ImageView) view.findViewById(R.id.item_arrow);
        ivArrow.setVisibility(View.VISIBLE);
    }

    /**
     * HQ managers get two rows: one for the parent school looked up by mProfile.schoolId, which
     * passes true, and one for the profile's own school, which passes false. Each label uses
     * abbrName when it is non-empty and otherwise the full name, so an empty abbrName shows the
     * full name. A missing school falls back to the generic staff label. Other profiles get a
     * single generic row that passes false.
     */
    private void createStaffMenu() {
        if (mProfile.isManagingHq()) {
            View view = rootView.findViewById(R.id.hq_staff_manage_item_layout);
            // The layout is made visible explicitly, because initView hides it for teachers, form
            // masters and doctors, and this method only runs for masters and admins.
            view.setVisibility(View.VISIBLE);
            if (mProfile.schoolId != null) {
                School parentSchool = SchoolDao.getSchoolByID(mProfile.schoolId);
                if (parentSchool != null) {
                    String text = parentSchool.name;
                    if (parentSchool.abbrName != null && parentSchool.abbrName.length() > 0) {
                        text = parentSchool.abbrName;
                    }
                    setMenu(R.drawable.ic_manager_chain, R.id.hq_staff_manage_item, text, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startStaffManageActivity(true);
                        }
                    });
                } else {
                    setMenu(R.drawable.ic_manager_chain, R.id.hq_staff_manage_item, R.string.menu_staff_manage,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startStaffManageActivity(true);
                                }
                            });
                }
            } else {
                setMenu(R.drawable.ic_manager_chain, R.id.hq_staff_manage_item, R.string.menu_staff_manage,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startStaffManageActivity(true);
                            }
                        });
            }

            School school = mProfile.getSchool();
            if (school != null) {
                String text = school.name;
                if (school.abbrName != null && school.abbrName.length() > 0) {
                    text = school.abbrName;
                }
                setMenu(R.drawable.ic_manager_chain, R.id.normal_staff_manage_item, text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startStaffManageActivity(false);
                    }
                });
            } else {
                setMenu(R.drawable.ic_manager_chain, R.id.normal_staff_manage_item, R.string.menu_staff_manage,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startStaffManageActivity(false);
                            }
                        });
            }

        } else {
            View view = rootView.findViewById(R.id.staff_manage_item_layout);
            view.setVisibility(View.VISIBLE);
            setMenu(R.drawable.ic_manager_chain, R.id.staff_manage_item, R.string.menu_staff_manage,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startStaffManageActivity(false);
                        }
                    });
        }
    }

    private void startAddClassActivity() {
        Intent intent = new Intent(getActivity(), AddClassActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Int", 0);
        startActivityWithTitle(intent);
    }

    /**
     * Shares the Int extra key with startAddClassActivity and startStaffManageActivity. This
     * method launches with plain startActivity rather than startActivityWithTitle.
     */
    private void startClassManageActivity(int type) {
        Intent intent = new Intent(getActivity(), MasterClassManageActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Int", type);
        startActivity(intent);
    }

    /**
     * Marks the launch with a boolean extra keyed to this fragment. The intent is built from
     * getBaseActivity rather than getActivity.
     */
    private void switchToScanCodeActivity() {
        Intent it = new Intent(getBaseActivity(), ScanCodeCaptureActivity.class);
        it.putExtra("com.brinotro.xdd.yuan.from.manage.fragment", true);
        startActivity(it);
    }

    /**
     * The school is looked up by the current school id rather than taken from mSchool. If no
     * school is found, the tap does nothing, and otherwise the school's userId is passed on.
     */
    private void startSettingProfileActivity() {
        School school = SchoolDao.getSchoolByID(mProfile.getCurrentSchoolId());
        if (school == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), SchoolProfileEditActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.String", school.userId);
        startActivityWithTitle(intent);
    }

    /**
     * Only acts for school managers, so for other profiles the staff rows ignore taps. true
     * becomes mode 2 and false becomes mode 0. Every caller passes a literal, so the Boolean is
     * never null when it is unboxed.
     */
    private void startStaffManageActivity(Boolean isHq) {
        if (mProfile.isManagingSchool()) {
            Intent intent = new Intent(getActivity(), StudentListActivity.class);
            if (isHq) {
                intent.putExtra("com.brinotro.xdddev.yuan.Int", 2);
            } else {
                intent.putExtra("com.brinotro.xdddev.yuan.Int", 0);
            }
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }
    }
    
    private void startChatSettingActivity(){
        Intent it = new Intent(getActivity(), SettingChatActivity.class);
        startActivityWithTitle(it);
    }
}

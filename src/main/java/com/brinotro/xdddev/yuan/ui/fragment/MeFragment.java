/*
 * Shows the signed-in user's own page: a header with avatar and name over a cover sized from the
 * screen width, and a vertical list of menu rows that open other screens. onCreateView reads the
 * cached profile, wires the header and builds the rows through addMenuItem, which also captures
 * the unread badge from the profile row. Each onResume starts a background profile fetch whose
 * success refreshes the header through updateHeader, and it recomputes the badge count from local
 * counters. Results from the image chooser can start a cover or icon upload whose success also
 * ends in updateHeader. The profile field is shared by the click handlers and replaced on each
 * header refresh.
 */
package com.brinotro.xdddev.yuan.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.newadd.activity.ApplayClassManageActivity;
import com.brinotro.xdddev.yuan.newadd.activity.ManageActivity;
import com.brinotro.xdddev.yuan.newadd.utils.StatusBarUtils;
import com.brinotro.xdddev.yuan.protocol.CoverIconProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseFragment;
import com.brinotro.xdddev.yuan.ui.activity.AccountManageActivity;
import com.brinotro.xdddev.yuan.ui.activity.CreditsDetailsActivity;
import com.brinotro.xdddev.yuan.ui.activity.ImageChooseActivity;
import com.brinotro.xdddev.yuan.ui.activity.PhotoViewActivity;
import com.brinotro.xdddev.yuan.ui.activity.ProfileEditActivity;
import com.brinotro.xdddev.yuan.ui.activity.SettingActivity;
import com.brinotro.xdddev.yuan.ui.activity.UserTimelineActivity;
import com.brinotro.xdddev.yuan.ui.widget.LabelView;
import com.brinotro.xdddev.yuan.views.CircularImage;

import java.util.HashSet;
import java.util.Set;

/**
 * 展示 "我自己"
 */
public class MeFragment extends BaseFragment {

    private String mUserId;

    private static final int IMAGE_SET_COVER = 0;

    private TextView coverUserName;
    private CircularImage coverUserPhoto;
    /**
     * Badge view taken from the row built with addSecretaryUnread true; it stays null until
     * onCreateView has built that row, and updateUnread writes to it.
     */
    private TextView coverSecretaryUnread;
    /**
     * Request code passed by chooseImage and matched in onActivityResult to handle the chosen
     * image.
     */
    private static final int IMAGE_PUBLISH = 20;

    private LinearLayout menuContainer;
    /**
     * Its width and height are rewritten by setCoverLayoutHeightAccordingToScreen.
     */
    private RelativeLayout mRlContain;//包裹头像的布局

    /**
     * Current profile, null when ProfileDao has none; updateHeader replaces it, so the click
     * handlers read whatever was loaded last.
     */
    private Profile profile;

    private OnClickListener myProfileOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the stored service note count before opening the timeline of the account held
            // in AccountDao.secretaryId.
            DictionaryDao.setServiceNoteCount(0);
            Intent intent = new Intent(getActivity(), UserTimelineActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.String", AccountDao.secretaryId);
            startActivityWithTitle(intent);
        }
    };

    private OnClickListener favoritesOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a loaded profile there is no id to pass, so the tap is ignored.
            if (profile == null) return;
            Intent intent = new Intent(getActivity(), UserTimelineActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.String", profile.id);
            // Opens the same timeline activity as the profile row, but for the user's own id plus
            // an integer extra of 12, which UserTimelineActivity reads.
            intent.putExtra("com.brinotro.xdddev.yuan.Int", 12);
            startActivityWithTitle(intent);
        }
    };

    private OnClickListener creditsOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), CreditsDetailsActivity.class);
            intent.putExtra("com.brinotro.xdddev.yuan.Type", true);
            intent.putExtra("com.brinotro.xdddev.yuan.flag", 1);
            // This row is added only for teachers in onCreateView, and it reads profile.id
            // directly.
            intent.putExtra("com.brinotro.xdddev.yuan.String", profile.id);
            startActivityWithTitle(intent);
        }
    };

    private OnClickListener accountManageOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(getActivity(), AccountManageActivity.class);
            startActivityWithTitle(it);
        }
    };

    private OnClickListener schoolManageOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(getActivity(), ManageActivity.class);
            startActivityWithTitle(it);
        }
    };

    private OnClickListener applayManageOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ApplayClassManageActivity.class);
            // Uses plain startActivity, unlike the other rows, which go through
            // startActivityWithTitle.
            startActivity(intent);
        }
    };

    public static MeFragment newInstance() {
        MeFragment f = new MeFragment();
        return f;
    }

    public static Bundle buildArguments() {
        // newInstance sets no arguments, and this returns null.
        return null;
    }

    /**
     * 改变封面的高度，根据设备的实际宽度，设置高度为 宽度的 一半
     */
    private void setCoverLayoutHeightAccordingToScreen() {
        ViewGroup.LayoutParams lp = mRlContain.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        lp.width = dm.widthPixels;
        // Example: a 1080-pixel-wide screen gives a 1080 by 540 cover; integer division drops the
        // half pixel on odd widths, so 1081 also gives 540.
        lp.height = dm.widthPixels / 2;
        mRlContain.setLayoutParams(lp);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.me_fragment, container, false);

        // Both values come from local stores at once; the network refresh comes later, in
        // onResume.
        mUserId = AccountDao.getCurrentUserId();
        profile = ProfileDao.getCurrent();

        ImageView mSetting = (ImageView) rootView.findViewById(R.id.iv_setting);
        mRlContain = (RelativeLayout) rootView.findViewById(R.id.rl_contain);
        //设置按钮的点击事件
        mSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到设置页面
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivityWithTitle(intent);
            }
        });

        coverUserPhoto = (CircularImage) rootView.findViewById(R.id.cover_user_photo);
        coverUserPhoto.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Opens a full-screen view of the avatar only when its URL is non-empty; returning
                // true consumes the long press, so the short-click handler that opens the editor
                // does not also fire.
                String userIconUrl = profile != null ? profile.icon : null;
                if (userIconUrl != null && userIconUrl.length() > 0) {
                    Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                    intent.putExtra("com.brinotro.xdddev.yuan.String", userIconUrl);
                    intent.putExtra("com.brinotro.xdddev.yuan.Type", 1);
                    startActivity(intent);
                    // The zoom-in and fade-out transition is set right after startActivity so it
                    // applies to that launch.
                    getActivity().overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
                }
                return true;
            }
        });
        coverUserPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                startActivityWithTitle(intent);
            }
        });
        coverUserName = (TextView) rootView.findViewById(R.id.cover_user_name);


        coverUserName.setVisibility(View.VISIBLE);

        if (profile != null) {
            coverUserName.setText(profile.getFullName());
        }

        // updateHeader re-reads ProfileDao, so the avatar and name show from the cache before the
        // onResume fetch finishes.
        updateHeader();
        // Makes sure the secretary user record exists locally before its timeline can be opened
        // from the first row.
        readySecretaryUser();

        // Needs mRlContain, which is looked up above.
        setCoverLayoutHeightAccordingToScreen();

        menuContainer = (LinearLayout) rootView.findViewById(R.id.cover_menu_container);

        // Rows appear in call order. Only this first row passes addSecretaryUnread true, so it
        // supplies the badge that updateUnread uses; it also gets the section top margin.
        addMenuItem(menuContainer, R.drawable.ic_me_service, true,
                getString(R.string.me_label_profile), myProfileOnClickListener,
                true, false);

        addMenuItem(menuContainer, R.drawable.ic_me_manager, false, getString(R.string.me_label_school_manage), schoolManageOnClickListener, false, true);
        addMenuItem(menuContainer, R.drawable.ic_me_apply, false, getString(R.string.me_label_school_applay), applayManageOnClickListener, false, true);
        addMenuItem(menuContainer, R.drawable.ic_me_favorite, false,
                getString(R.string.me_label_favorites), favoritesOnClickListener, false, false);

        // The teacher check runs only when the view is built, so a role change shows after the
        // view is recreated.
        if (profile != null && profile.isTeacher()) {
            addMenuItem(menuContainer, R.drawable.ic_me_credits, false,
                    getString(R.string.me_label_credits), creditsOnClickListener, false, false);
        }

        addMenuItem(menuContainer, R.drawable.ic_me_account_manage, false,
                getString(R.string.me_label_account_manage), accountManageOnClickListener, false, true);
        menuContainer.setVisibility(View.VISIBLE);

        return rootView;

    }

    /**
     * 给item加图标和点击事件
     *
     * @param menuContainer
     * @param iconId
     * @param label
     * @param listener
     * @param topMargin
     */
    private void addMenuItem(LinearLayout menuContainer, int iconId, boolean addSecretaryUnread, CharSequence label,
                             OnClickListener listener, boolean topMargin, boolean hideDivider) {
        LabelView item = new LabelView(getActivity());
        //设置图标
        item.setIcon(iconId);
        item.setText(label);
        item.setOnClickListener(listener);
        item.setItemArrowVisibility(true);
        // hideDivider is inverted here: passing true removes the row's divider line.
        item.setDividerVisible(!hideDivider);
        if (addSecretaryUnread) {
            // If more than one row passed true, the last one's badge would replace the earlier
            // one.
            coverSecretaryUnread = item.coverSecretaryUnread;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only rows that start a section get the label_view_section_margin gap above them; the
        // others stack flush.
        if (topMargin) {
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.label_view_section_margin), 0, 0);
        }
        menuContainer.addView(item, params);
    }

    private void updateHeader() {
        // Re-reads ProfileDao instead of taking data from a callback, so it shows whatever is
        // stored there now; when that is null, the header keeps its previous content.
        profile = ProfileDao.getCurrent();
        if (profile != null) {
            ImageLoader.loadUserIcon(coverUserPhoto, getActivity(), profile);
            coverUserName.setText(profile.getFullName());
        }
    }

    public void onResume() {
        super.onResume();
        // The fetch runs in the background, while updateUnread(-1) runs at once with the local
        // counts.
        getProfile();
        updateUnread(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void getProfile() {
        TaskUtil.executeProtocol(ProfileProtocol.getFetchProtocol(), new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, XddException exception) {
                // Code 0 means success; any other code goes to onException with -1 instead of the
                // message resource the upload path passes.
                if (code == 0) {
                    updateHeader();
                } else {
                    onException(code, exception, -1);
                }
            }
        });
    }

    private void chooseImage(int type, int entry) {
        Intent intent = new Intent(getActivity(), ImageChooseActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", type);
        intent.putExtra("com.brinotro.xdddev.yuan.flag", true);
        int camera = 0;
        if (entry == 201) {
            // Entry 201 sets bits 0x4 and 0x8, entry 1 sets 0x2 and 0x8, and any other entry
            // leaves 0; since camera starts at 0, the OR works as plain assignment.
            camera |= 0xc;
        } else if (entry == 1) {
            camera |= 0xa;
        }
        intent.putExtra("com.brinotro.xdd.imagechoose.cameraflag", camera);
        // Lets the chooser return at most one image.
        intent.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 1);
        startActivityForResultWithTitle(intent, IMAGE_PUBLISH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped before the switch, including those for request
        // codes the superclass would handle.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 14:
                boolean needToast = data.getExtras().getBoolean("com.brinotro.xdddev.yuan.flag");
                if (needToast) {
                    // Posting to the shared handler shows the toast on a later turn of its looper
                    // instead of inside this callback.
                    XddApp.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.note_detail_note_not_exist, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            case IMAGE_PUBLISH:
                if (data != null) {
                    String imageUrl = data.getStringExtra("com.brinotro.xdddev.yuan.String");
                    int type = data.getIntExtra("com.brinotro.xdddev.yuan.Type", -1);
                    // Type 10 only refetches the profile; otherwise an upload starts only for
                    // types 0 and 1 with a non-empty URL, and any other type is ignored.
                    if (type == 10) {
                        getProfile();
                    } else if (imageUrl != null && imageUrl.length() > 0) {
                        if (type == 0 || type == 1) {
                            uploadImage(type, imageUrl);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void uploadImage(int type, String imageUrl) {
        TaskUtil.TaskThread task = null;
        CoverIconProtocol protocol = new CoverIconProtocol(type, imageUrl);
        // The returned task is kept so the progress bar can be tied to it and the thread
        // registered; the completion closes the bar on both success and failure.
        task = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                if (code == 0) {
                    updateHeader();
                } else {
                    onException(code, exception, R.string.upload_cover_icon_fail_tip);
                }
            }
        });
        startProgressBar(R.string.photo_uploading_cover, task);
        registerThread(task);
    }

    private void readySecretaryUser() {
        User user = UserDao.getUserByIdIfExist(AccountDao.secretaryId);
        // A background fetch starts only when the secretary user is missing locally; the null
        // completion means no result is handled here.
        if (user == null) {
            TaskUtil.executeProtocol(new AbstractTask() {

                @Override
                public void execute() throws Exception {
                    Set<String> ids = new HashSet<>();
                    ids.add(AccountDao.secretaryId);
                    UserProtocol.fetchUsers(ids, false);
                }
            }, null);
        }
    }

    public void updateUnread(int secretary) {
        // -1 asks for a recount: the unread service notes and service chats are summed.
        if (secretary == -1) {
            secretary = DictionaryDao.getServiceNoteUnreadCount() + DictionaryDao.getServiceChatUnreadCount();
        }
        if (secretary <= 0) {
            coverSecretaryUnread.setVisibility(View.GONE);
        } else {
            coverSecretaryUnread.setVisibility(View.VISIBLE);
            // Example: 60 notes plus 45 chats gives 105, shown as "99+"; a total of 0 or less
            // hides the badge. It relies on coverSecretaryUnread being set, so it must run after
            // onCreateView.
            coverSecretaryUnread.setText(secretary > 99 ? "99+" : ("" + secretary));
        }

    }

    @Override
    protected void setStatusBar() {
        // Tints the status bar with a fixed color each time the base fragment calls this.
        StatusBarUtils.setColor(getActivity(), Color.parseColor("#1bb8ce"));
    }

}

package com.brinotro.xdddev.yuan.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.ui.BaseActivity;

/**
 * 把动态或文章的链接和文字交给微信好友、朋友圈、QQ、QQ空间（平台序号 0..3，与分享面板的顺序一致），
 * 用系统的分享 Intent 打开对应的应用。
 */
public class ShareDataToPlatform {

    /** 各平台应用的包名和分享界面，null 表示由应用自己选择 */
    private static final String[][] PLATFORMS = {
            {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"},
            {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"},
            {"com.tencent.mobileqq", null},
            {"com.qzone", null},
    };

    private final BaseActivity mActivity;
    private final String mUrl;
    private final String mTitle;

    /** 分享一条动态：链接为动态的网页 */
    public ShareDataToPlatform(BaseActivity activity, Note note) {
        this(activity, XddApp.SYSTEM_HOST + "note/" + note.id + "?mode=web", null,
                note.hasText() ? note.text
                        : activity.getString(R.string.share_note_title_format, UserDao.getUserNameById(note.getRealSender())));
    }

    /** 分享一个网页（如文章）；文字分享带不了网络图片，imageUrl 不用 */
    public ShareDataToPlatform(BaseActivity activity, String url, String imageUrl, String title) {
        mActivity = activity;
        mUrl = url;
        mTitle = title;
    }

    /**
     * @param platform 0 微信好友，1 朋友圈，2 QQ，3 QQ空间
     * @param isWebPage 网页（文章）以标题为主题，动态以应用名为主题
     */
    public void shareNote(int platform, boolean isWebPage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, isWebPage ? mTitle : mActivity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, mTitle + "\n" + mUrl);
        String[] target = PLATFORMS[platform];
        if (target[1] != null) {
            intent.setComponent(new ComponentName(target[0], target[1]));
        } else {
            intent.setPackage(target[0]);
        }
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.share_app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Edits notification settings. The tone checkbox writes to DictionaryDao on every change. The push
 * checkboxes mirror a copy of the profile, which is re-fetched from the server on each onResume.
 * On leaving, updateProfile writes the checkbox states into that copy as notification codes. If
 * the copy differs from the stored profile it is submitted with the change-notify protocol; either
 * way the screen then finishes. This screen only sets push, and mail is always passed as false.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

public class SettingNotifyActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	/**
	 * Positions in the two-element array returned by getNotificationType.
	 */
	private static final int INDEX_PUSH = 0;
	private static final int INDEX_MAIL = 1;

	private Profile mProfile;

	private TitleActionBar mTitleActionBar;

	private CheckBox mNotiCommentPush;
	private CheckBox mNotiChatPush;
	private CheckBox mNotiYuanPush;
	
	//教师的“表情提醒”设置项咱不可见
	private CheckBox mNotiEmotionPush;
	
	private CheckBox mNotiTune;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_notify_activity);

		if (mInitViewFail) {
			return;
		}

		curTitle = getResources().getString(R.string.sys_notice_setting);

		mTitleActionBar = (TitleActionBar) findViewById(R.id.profile_title_bar);
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(3, getResources()
				.getString(R.string.common_back), 0,
				curTitle, null);
		
		initView();
		
	}

	/**
	 * The completion reads ProfileDao.getCurrent whatever the status, so a failed fetch still
	 * shows the stored profile before the error is reported; with no stored profile the screen
	 * finishes.
	 */
	private void getProfile() {
		startProgressBar(R.string.processing_setting_info, null);
		ProfileProtocol protocol = ProfileProtocol.getFetchProtocol();
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int status, XddException ex) {
				closeProgressBar();

				// 获取数据库中的当前profile对象拷贝，在其上进行修改
				Profile profile = ProfileDao.getCurrent();
				if (profile != null) {
					// Edits go to this copy, and updateProfile later compares it with
					// ProfileDao.getCurrent() to detect changes.
					mProfile = profile.copy();
				} else {
					mProfile = null;
				}
				if (mProfile != null) {
					updateItems();
					if (status != 0) {
						onException(status, ex, -1);
					}
				} else {
					finish();
				}
			}

		});
		registerThread(thread);

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Fetched on every resume, so the push checkboxes are reset to the server state whenever
		// the screen returns to the foreground.
		getProfile();
	}
	private void initView() {
		View view = findViewById(R.id.settings_notify_tune);
		TextView tv= (TextView) view.findViewById(R.id.setting_key);
		tv.setText(R.string.notification_tone);
		mNotiTune = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);
		mNotiTune.setButtonDrawable(R.drawable.settings_checkbox_selector);// change the checkbox appearance 
		// The listener is attached before the initial setChecked, so restoring a stored true value
		// also writes that same value back.
		mNotiTune.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				DictionaryDao.setNotifySoundEnabled(isChecked);
			}
		});
		mNotiTune.setChecked(DictionaryDao.getNotifySoundEnabled());
		
		view =  findViewById(R.id.settings_notif_comment);
		tv = (TextView) view.findViewById(R.id.setting_key);
		tv.setText(R.string.settings_item_notify_comment);
		mNotiCommentPush = (CheckBox) view
				.findViewById(R.id.setting_chkbox_value_push);

		
		Profile current = ProfileDao.getCurrent();
		// For teachers the emotion row and its divider are hidden, but the checkbox is still bound
		// in both branches, so mNotiEmotionPush is always set.
		if (current != null && current.isTeacher()) {
			view = findViewById(R.id.settings_notif_emotion);
			tv = (TextView) view.findViewById(R.id.setting_key);
			tv.setText(R.string.settings_item_notify_emotion);
			mNotiEmotionPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.settings_notif_emotion_divider);
			view.setVisibility(View.GONE);
		} else {
			view = findViewById(R.id.settings_notif_emotion);
			tv = (TextView) view.findViewById(R.id.setting_key);
			tv.setText(R.string.settings_item_notify_emotion);
			mNotiEmotionPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);
		}
		
		view = findViewById(R.id.settings_notif_chat);
		tv = (TextView) view.findViewById(R.id.setting_key);
		tv.setText(R.string.settings_item_notify_chat);
		mNotiChatPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);

		view = findViewById(R.id.settings_notif_yuan);
		tv = (TextView) view.findViewById(R.id.setting_key);
		tv.setText(R.string.settings_item_notify_yuan);
		mNotiYuanPush = (CheckBox) view.findViewById(R.id.setting_chkbox_value_push);

	}

	private void updateItems() {
		Profile profile = mProfile;
		boolean[] array = getNotificationType(profile.notificationComment);
		mNotiCommentPush.setChecked(array[INDEX_PUSH]);

		// The emotion setting is read and written only for masters; for other profiles its
		// checkbox is ignored and the field is left unchanged.
		if (profile.isMaster()) {
			array = getNotificationType(profile.notificationEmotion);
			mNotiEmotionPush.setChecked(array[INDEX_PUSH]);
		}

		array = getNotificationType(profile.notificationChat);
		mNotiChatPush.setChecked(array[INDEX_PUSH]);

		array = getNotificationType(profile.notificationYuan);
		mNotiYuanPush.setChecked(array[INDEX_PUSH]);
	}

	/**
	 * E.g. 2 gives {true, false}, 3 gives {true, true}, and 1, 0 or any other value gives {false,
	 * false}, so a mail-only code shows push as off.
	 */
	private boolean[] getNotificationType(int noti) {
		boolean[] result = new boolean[] { false, false };
		switch (noti) {
		case 2:
			result[INDEX_PUSH] = true;
			result[INDEX_MAIL] = false;
			break;
		case 3:
			result[INDEX_PUSH] = true;
			result[INDEX_MAIL] = true;
			break;
		default:
			result[INDEX_PUSH] = false;
			result[INDEX_MAIL] = false;
		}
		return result;
	}

	// 3: push and mail, 2: push only, 1: mail only, 0: none
	private int chkBox2NotificationType(boolean push, boolean mail) {
		// Evaluated in order: push and mail gives 3, push alone 2, mail alone 1, neither 0; e.g.
		// (true, false) gives 2.
		return push && mail ? 3 : push
				&& !mail ? 2 : !push && mail ? 1
						: 0;
	}

	private void updateProfile() {
		// A null profile (no profile found after the fetch) means there is nothing to compare, so
		// leaving just closes the screen.
		if (mProfile == null) {
			finish();
			return;
		}

		// Mail is always false, so only codes 2 or 0 are saved; a stored 3 becomes 2 if push stays
		// checked, which counts as a change and is submitted.
		mProfile.notificationComment = chkBox2NotificationType(mNotiCommentPush.isChecked(), false);

		if (mProfile.isMaster()) {
			mProfile.notificationEmotion = chkBox2NotificationType(
					mNotiEmotionPush.isChecked(), false);
		}

		mProfile.notificationChat = chkBox2NotificationType(
				mNotiChatPush.isChecked(), false);
		mProfile.notificationYuan = chkBox2NotificationType(
				mNotiYuanPush.isChecked(), false);

		// 监测是否有变化
		if (mProfile.equals(ProfileDao.getCurrent())) {
			finish();
		} else {
			submitChange();
		}
	}


	@Override
	public void onBackPressed() {
		updateProfile();
	}



	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked){
		case LEFT:
			updateProfile();
			break;
		default:
			break;
		}
	}

	private void submitChange() {
		startProgressBar(R.string.processing_saving_settings, null, false);

		ProfileProtocol protocol = ProfileProtocol
				.getChangeNotifyProtocol(mProfile);

		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol,
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int status, XddException ex) {
						closeProgressBar();

						if (status != 0) {
							onException(status, ex, -1);
						}
						// The screen closes after the submit even when it fails, once the error
						// has been reported.
						finish();
					}
				});
		registerThread(thread);
	}

}

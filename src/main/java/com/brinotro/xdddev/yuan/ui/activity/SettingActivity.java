/*
 * Builds the settings screen. onCreate loads the current profile and wires each row to open
 * another screen, check for updates, or show an inline cache-clearing popup. onResume re-reads the
 * profile to decide whether the security warning icon shows. The popup is a hidden overlay inside
 * the same layout: initViews prepares it once, and show and hide toggle it. Its clean button turns
 * three checkboxes into a bit mask, starts a background clean, and ties a progress bar to the
 * returned thread.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.widget.LabelView;
import com.brinotro.xdddev.yuan.util.StorageCleanHelper;
import com.brinotro.xdddev.yuan.util.UmengUpdateUtil;
import com.brinotro.xdddev.yuan.views.AnimatedRelativeLayout;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

public class SettingActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {

	private Profile mProfile;
	private TitleActionBar mTitleActionBar;

	private ImageView mSecurityWarning;
	/**
	 * Created with the activity, but its view fields stay null until initViews runs in onCreate,
	 * so show and hide depend on that call having happened first.
	 */
	private CacheClearPopup mCacheClearPopup = new CacheClearPopup();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		// When the base class reports that view setup failed, nothing else is prepared, so the
		// profile, the title bar and the popup all stay unset.
		if (mInitViewFail) {
			return;
		}

		mProfile = ProfileDao.getCurrent();

		// curTitle is set before setViews because the title bar and every screen launched from
		// this one receive it.
		curTitle = getResources().getString(R.string.settings_title);
		setViews();
		mCacheClearPopup.initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 其他页面有可能会改动profile信息，所以在onResume方法中再读一次profile
		mProfile = ProfileDao.getCurrent();

		// 添加密保等安全性功能未完成时，添加提醒
		setSecurityItemState();
	}

	/**
	 * The warning shows only when a profile exists and it either has questionsEnabled other than 1
	 * or has a null or empty mobile; e.g. questionsEnabled 1 with mobile "" shows it, and no
	 * profile at all hides it.
	 */
	private void setSecurityItemState() {
		if (mProfile != null) {
			if (mProfile.questionsEnabled == 1 && mProfile.mobile != null
					&& mProfile.mobile.length() > 0) {
				mSecurityWarning.setVisibility(View.GONE);
			} else {
				mSecurityWarning.setVisibility(View.VISIBLE);
			}
		} else {
			mSecurityWarning.setVisibility(View.GONE);
		}
	}

	private void setViews() {
		mTitleActionBar = (TitleActionBar) findViewById(R.id.settings_manage_qa_bar);
		mTitleActionBar.setTitleActionBarListener(this);
		// The right button uses the home icon, and its clicks come back through
		// onActionButtonClicked.
		mTitleActionBar.setTitleActionBar(3, null,
				R.drawable.ic_homepage, curTitle, null);

		LabelView labelSecurity = (LabelView) findViewById(R.id.settings_label_security);
		labelSecurity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(SettingActivity.this,
						SecurityActivity.class);
				it.putExtra("com.brinotro.xdddev.yuan.Type", 6);
				startActivityWithTitle(it, curTitle, 0);
			}
		});
		// Looked up here, so setSecurityItemState (called from onResume) can rely on it after
		// setViews has run.
		mSecurityWarning = (ImageView) findViewById(R.id.setting_security_warning);

		LabelView labelPushSetting = (LabelView) findViewById(R.id.settings_label_push_setting);
		labelPushSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(SettingActivity.this,
						SettingNotifyActivity.class);

				startActivityWithTitle(it, curTitle, 0);
			}
		});
		
		LabelView labelClearCache = (LabelView) findViewById(R.id.settings_label_clear_cache);
		labelClearCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCacheClearPopup.show();
			}
		});

		LabelView labelUpdate = (LabelView) findViewById(R.id.settings_label_update);
		labelUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengUpdateUtil.update(SettingActivity.this, false, 0L);
			}
		});

		LabelView labelAbout = (LabelView) findViewById(R.id.settings_label_about);
		labelAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						WebViewActivity.class);
				intent.putExtra("com.brinotro.xdddev.yuan.Type", 0);
				startActivityWithTitle(intent, curTitle);
			}
		});
		// "1.0" stays as the shown version if the package lookup throws.
		String version = "1.0";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final TextView label = (TextView) findViewById(R.id.setting_version_info);
		// The label shows the about prefix followed by the version, then a new line with the
		// release-time prefix and the build-time string resource.
		label.setText(getString(R.string.settings_sector_about_app) +
				version + "\n"
				+ getString(R.string.string_release_time) +
				getString(R.string.app_build_time));

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved; the profile is re-read from ProfileDao in onCreate and onResume
		// instead.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// LEFT goes back, RIGHT opens account management, and any other button is ignored.
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			Intent it = new Intent(this, AccountManageActivity.class);
			startActivityWithTitle(it, curTitle, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Inner class, so it uses the activity's findViewById, startProgressBar and closeProgressBar
	 * directly.
	 */
	private class CacheClearPopup {

		private View mContainer;
		private AnimatedRelativeLayout mClearCacheContainer;
		private CheckBox mClearCheckImage;
		private CheckBox mClearCheckAudio;
		private CheckBox mClearCheckVideo;

		private void initViews(){
			mContainer = (View) findViewById(R.id.clean_cache_popup);

			// Making the full-screen overlay clickable consumes taps, so they do not reach the
			// settings rows underneath while the popup is open.
			mContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// nothing here.
				}
			});
			mClearCacheContainer = (AnimatedRelativeLayout) mContainer
					.findViewById(R.id.clean_cache_popup_container);

			mClearCheckImage = (CheckBox) mClearCacheContainer
					.findViewById(R.id.clean_cache_checkbox_image);
			mClearCheckVideo = (CheckBox) mClearCacheContainer
					.findViewById(R.id.clean_cache_checkbox_video);
			mClearCheckAudio = (CheckBox) mClearCacheContainer
					.findViewById(R.id.clean_cache_checkbox_audio);

			ImageView btnClose = (ImageView) mClearCacheContainer
					.findViewById(R.id.btn_close);
			Button btnCancel = (Button) mClearCacheContainer
					.findViewById(R.id.clean_cache_button_cancel);
			Button btnClean = (Button) mClearCacheContainer
					.findViewById(R.id.clean_cache_button_clean);

			View.OnClickListener closeOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			};

			btnClose.setOnClickListener(closeOnClickListener);
			btnCancel.setOnClickListener(closeOnClickListener);
			btnClean.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// bit flags: 1 image, 2 audio, 4 video
					int flag = 0;
					if (mClearCheckImage.isChecked()) {
						flag |= 1;
					}
					// Video is bit 4 and audio bit 2; e.g. image and video checked gives 1 | 4 =
					// 5, and nothing checked gives 0.
					if (mClearCheckVideo.isChecked()) {
						flag |= 4;
					}
					if (mClearCheckAudio.isChecked()) {
						flag |= 2;
					}

					// The listener closes the progress bar when cleaning ends; a null thread means
					// no progress bar is started.
					TaskUtil.TaskThread thread = StorageCleanHelper.cleanAllCachedFiles(flag, new StorageCleanHelper.OnStorageCleanedListener() {
						@Override
						public void onStorageCleaned() {
							closeProgressBar();
						}
					});
					if (thread != null) {
						startProgressBar(R.string.storage_cleaning_processing, thread);
					}
					// The popup closes immediately, whether or not cleaning started.
					hide();
				}
			});

			// The overlay starts hidden; the in and out animations are registered on the animated
			// container for its show and hide calls.
			mContainer.setVisibility(View.GONE);
			mClearCacheContainer.setVisibility(View.GONE);
			mClearCacheContainer.setInAnimation(R.anim.slide_in_from_bottom);
			mClearCacheContainer.setOutAnimation(R.anim.popup_fade_out);

		}

		private void show() {
			mContainer.setVisibility(View.VISIBLE);
			mClearCacheContainer.setVisibility(View.VISIBLE);
			mClearCacheContainer.show();
		}

		private void hide() {
			// Both views are set to GONE before the container's own hide is called.
			mContainer.setVisibility(View.GONE);
			mClearCacheContainer.setVisibility(View.GONE);
			mClearCacheContainer.hide();
		}
	}
}

/*
 * The entry activity shows the splash layout full screen, and in onResume it routes by its
 * intent's extras. With no extras it starts SplashActivity. If EXTRA_FLAG is set, it clears the
 * two image caches and finishes. Otherwise it launches a notification's target or SplashActivity
 * with EXTRA_NOTIFY set. onNewIntent replaces the stored intent so that this routing uses the
 * newest extras. A notification's embedded intent is launched only after pinToOwnActivity confirms
 * that it resolves inside this app's own package.
 */
package com.brinotro.xdddev.yuan.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.SystemImageManager;
import com.brinotro.xdddev.yuan.ui.activity.SplashActivity;
import com.brinotro.xdddev.yuan.util.SystemUtil;
import com.brinotro.xdddev.yuan.util.UmengUpdateUtil;

public class RootActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content; otherwise Android
		// throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_activity);
		// 检查更新
		if (SystemUtil.isCheckUpdateEnabled()){
			UmengUpdateUtil.update(XddApp.context,true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bundle data = getIntent().getExtras();
		if (data == null) {
			startActivity(new Intent(this, SplashActivity.class));
		} else {
			if (data.getBoolean(BaseConstants.EXTRA_FLAG, false)) {
				// 清除图片缓存
				SystemImageManager.getInstance().releaseAllCachedBitmap();
				DownloadedImageManager.getInstance().releaseAllCachedBitmap();
				finish();
			} else {
				Intent intent;
				if (data.getBoolean(EXTRA_NOTIFY, false)) {
					intent = (Intent) data.getParcelable(BaseConstants.EXTRA_ACTIVITY);
					if (intent == null || !pinToOwnActivity(intent)) {
						intent = new Intent(this, SplashActivity.class);
					}
				} else {
					intent = new Intent(this, SplashActivity.class);
				}
				// Set on every routed launch, including the fallback to SplashActivity, so the
				// started screen can tell it came through this path.
				intent.putExtra(EXTRA_NOTIFY, true);
				if (XddApp.isRunningForeground) {
					startActivity(intent);
					finish();
				} else {
					// When the app is not in the foreground, this activity stays alive under the
					// launched screen instead of finishing.
					intent.putExtra(EXTRA_FOREGROUND_NOTIFY, true);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent in onResume would still return the intent the activity was
		// created with.
		setIntent(intent);
	}

	/**
	 * Returns false if nothing resolves or the match belongs to another package. Otherwise it
	 * makes the intent explicit to that component and clears the URI-grant flags, so the forwarded
	 * intent carries no URI permission grants.
	 */
	private boolean pinToOwnActivity(Intent intent) {
		ComponentName component = intent.resolveActivity(getPackageManager());
		if (component == null || !getPackageName().equals(component.getPackageName())) {
			return false;
		}
		intent.setComponent(component);
		intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
		return true;
	}

	@Override
	protected int getFinishInAnimation() {
		return R.anim.app_exit_fade_in;
	}

	@Override
	protected int getFinishOutAnimation() {
		return R.anim.app_exit_fade_out;
	}

	@Override
	protected int getStartInAnimation() {
		return 0;
	}

	@Override
	protected int getStartOutAnimation() {
		return 0;
	}
}

/*
 * Plays the video at the path in the String extra and always returns RESULT_OK with a boolean flag
 * extra. The flag is false after back or the left button, and true after the right button deletes
 * the file. Callers tell keep from delete by the flag, not by the result code.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.VideoView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.File;

/**
 * 播放拍好的视频：返回时保留，点删除则删掉文件并返回 flag 为 true。
 */
public class AfterCameraActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	private String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.after_camera_activity);
		if (mInitViewFail) return;
		mPath = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
		TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
		titleBar.setTitleActionBar(1, getString(R.string.common_back), 0, getString(R.string.after_camera_title),
				getString(R.string.common_delete));
		titleBar.setTitleActionBarListener(this);
		// Without a path the screen still opens, just with no playback.
		if (mPath != null) {
			VideoView video = (VideoView) findViewById(R.id.after_camera_video);
			video.setVideoPath(mPath);
			video.start();
		}
	}

	private void done(boolean deleted) {
		Intent data = new Intent();
		data.putExtra("com.brinotro.xdddev.yuan.flag", deleted);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is overridden so a result is still set instead of the default cancel.
		done(false);
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		if (clicked == TitleActionBar.TitleButton.LEFT) {
			done(false);
		} else if (clicked == TitleActionBar.TitleButton.RIGHT) {
			// With no path there is nothing to delete, yet the flag is still returned as true.
			if (mPath != null) {
				new File(mPath).delete();
			}
			done(true);
		}
	}
}

/*
 * Inflates a layout of four entries (emotion, camera, photo and video) into this panel and
 * forwards each entry's click to one callback of the registered PannelClickListener. toggle,
 * showPanne and hidePanel switch the panel's visibility and keep isShowing in step with it, so
 * toggle knows which way to flip.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotro.xdddev.yuan.R;

public class CustomEntryPanel extends LinearLayout {

	private Context mContext;
	private View mPanelView;

	private View mEmotionView;
	private View mCameraView;
	private View mPhotoView;
	private View mVideoView;

	/**
	 * Starts false whatever the initial visibility is, so the first toggle() sets VISIBLE.
	 */
	private boolean isShowing;

	private PannelClickListener mPannelClickListener;

	public CustomEntryPanel(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CustomEntryPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		// With this panel passed as root, the children are attached here and the returned view is
		// the panel itself, so later visibility changes hide or show the whole panel.
		mPanelView = View.inflate(mContext, R.layout.custom_entry_panel, this);

		mEmotionView = mPanelView.findViewById(R.id.rl_chat_emotion);
		mCameraView = mPanelView.findViewById(R.id.rl_chart_camera);
		mPhotoView = mPanelView.findViewById(R.id.rl_chart_photo);
		mVideoView = mPanelView.findViewById(R.id.rl_chart_video);

		mEmotionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click that arrives before any listener is set, or after null is set, does
				// nothing.
				if (mPannelClickListener != null) {
					mPannelClickListener.emotionClickHandle();
				}
			}
		});

		mCameraView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPannelClickListener != null) {
					mPannelClickListener.cameraClickHandle();
				}
			}
		});

		mPhotoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPannelClickListener != null) {
					mPannelClickListener.photoClickHandle();
				}
			}
		});

		mVideoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPannelClickListener != null) {
					mPannelClickListener.videoClickHandle();
				}
			}
		});
	}

	public void toggle() {
		if (isShowing) {
			mPanelView.setVisibility(GONE);
			isShowing = false;
		} else {
			mPanelView.setVisibility(VISIBLE);
			isShowing = true;
		}
	}

	public void showPanne() {
		mPanelView.setVisibility(VISIBLE);
		isShowing = true;
	}

	public void hidePanel() {
		mPanelView.setVisibility(GONE);
		isShowing = false;
	}

	/**
	 * Replaces any earlier listener, and null turns off all four callbacks.
	 */
	public void setPannelClictListener(PannelClickListener listener) {
		mPannelClickListener = listener;
	}

	public interface PannelClickListener {
		public void emotionClickHandle();

		public void cameraClickHandle();

		public void photoClickHandle();

		public void videoClickHandle();
	}

}

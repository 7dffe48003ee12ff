/*
 * In-app camera that takes a photo, records a video or picks an image from the gallery, and
 * returns a result type and a file path to the caller. onResume opens the camera and onPause stops
 * any recording and releases it, so the camera is held only while the page is in front. Shutter
 * taps lead to onPictureTaken, record taps to startRecording and stopRecording, and gallery picks
 * to onActivityResult. Each success ends in done and each failure in cancel. A non-null mRecorder
 * marks a recording in progress, and the camera stays unlocked for as long as it is set.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.VideoManager;
import com.brinotro.xdddev.yuan.ui.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 应用内相机（没有系统相机时使用）：拍照返回 Type 1 和照片路径，录像返回 Type 2 和视频路径。
 * flag 各位：1 前置摄像头，2 拍照，4 录像，8 可从相册选择；没有 2 和 4 时只拍照。
 * length_limitation 为 1 时录像最长 15 秒，否则 60 秒。
 */
public class CameraActivity extends BaseActivity implements Camera.PictureCallback, SurfaceHolder.Callback {

	/**
	 * Bit flags from the intent; the default of 2 means photo only.
	 */
	private int mFlag;
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private MediaRecorder mRecorder;
	private String mVideoPath;
	private CharSequence mRecordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);
		if (mInitViewFail) return;
		mFlag = getIntent().getIntExtra("com.brinotro.xdddev.yuan.flag", 2);
		boolean video = (mFlag & 4) != 0;
		// Photo is also on when neither the photo bit nor the video bit is set: flag 1 gives a
		// front-camera photo, flag 4 gives video only, and flag 6 gives both.
		boolean photo = (mFlag & 2) != 0 || !video;
		mHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
		mHolder.addCallback(this);

		View shutter = findViewById(R.id.camera_shutter);
		shutter.setVisibility(photo ? View.VISIBLE : View.GONE);
		shutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taking a picture is refused while recording, because the recorder then owns the
				// unlocked camera.
				if (mCamera != null && mRecorder == null) {
					mCamera.takePicture(null, null, CameraActivity.this);
				}
			}
		});
		final Button record = (Button) findViewById(R.id.camera_record);
		// The original label is kept so stopRecording can restore it after the text changes to the
		// stop string.
		mRecordText = record.getText();
		record.setVisibility(video ? View.VISIBLE : View.GONE);
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRecorder == null) {
					startRecording();
					record.setText(R.string.camera_record_stop);
				} else {
					stopRecording(true);
				}
			}
		});
		View gallery = findViewById(R.id.camera_gallery);
		gallery.setVisibility((mFlag & 8) != 0 ? View.VISIBLE : View.GONE);
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PHOTO_PICKED_WITH_DATA);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera == null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRecording(false);
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void openCamera() {
		try {
			// The first camera with the wanted facing is opened, and the loop ends as soon as
			// mCamera is set.
			int facing = (mFlag & 1) != 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == facing) {
					mCamera = Camera.open(i);
				}
			}
			// When no camera has the wanted facing, the default camera is opened instead.
			if (mCamera == null) {
				mCamera = Camera.open();
			}
			// If the surface does not exist yet, surfaceCreated attaches the preview again once it
			// does.
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			// Any failure, including having no camera at all, ends the page as cancelled.
			Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
			cancel();
		}
	}

	/** 拍好的 JPEG 写到照片文件；读不出图片时继续预览 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only decode checks that the bytes form a readable image without allocating
		// pixels; a null array is decoded with length 0 and fails the check.
		BitmapFactory.decodeByteArray(data, 0, data == null ? 0 : data.length, opts);
		if (opts.outWidth <= 0) {
			// takePicture stops the preview, so it is restarted and the page stays open for
			// another shot.
			if (mCamera != null) {
				mCamera.startPreview();
			}
			return;
		}
		String path = DownloadedImageManager.getInstance().createPhotoUri().getPath();
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// A failed write is reported as missing storage, and the page ends as cancelled.
			Toast.makeText(this, R.string.camera_err_no_sdcard, Toast.LENGTH_LONG).show();
			cancel();
			return;
		}
		done(1, path);
	}

	private void startRecording() {
		// Each recording gets a new timestamped file in the video cache directory.
		mVideoPath = new File(VideoManager.getInstance().getCacheDirectory(), "VID_" + System.currentTimeMillis() + ".mp4")
				.getAbsolutePath();
		try {
			// MediaRecorder can only use the camera once it is unlocked; stopRecording locks it
			// again. The calls that follow keep the order MediaRecorder needs: sources, profile,
			// output file, prepare, start.
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
			mRecorder.setOutputFile(mVideoPath);
			int limit = getIntent().getIntExtra("com.brinotro.xdddev.camera_activity.length_limitation", 2);
			// A length_limitation of 1 gives 15000 ms; any other value, including the default of
			// 2, gives 60000 ms.
			mRecorder.setMaxDuration((limit == 1 ? 15 : 60) * 1000);
			mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						// Reaching the limit stops and returns the video just as a stop tap does.
						stopRecording(true);
					}
				}
			});
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Toast.makeText(this, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
			// A partly set-up recorder is released with finish false, so no video is returned
			// before cancel.
			stopRecording(false);
			cancel();
		}
	}

	/** 停止录像；finish 为 true 时返回视频 */
	private void stopRecording(boolean finish) {
		// Returns at once when not recording, so onPause can call it in any state.
		if (mRecorder == null) {
			return;
		}
		try {
			// stop throws when no usable data was recorded, for example on a stop right after
			// start; that video is then not returned.
			mRecorder.stop();
		} catch (RuntimeException e) {
			finish = false;
		}
		mRecorder.release();
		mRecorder = null;
		if (mCamera != null) {
			// Relocking hands the camera back to this activity for the preview and photos.
			mCamera.lock();
		}
		((Button) findViewById(R.id.camera_record)).setText(mRecordText);
		// The video is returned only when the caller asked for it and the file exists.
		if (finish && new File(mVideoPath).exists()) {
			done(2, mVideoPath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PHOTO_PICKED_WITH_DATA && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// The uri path is the fallback; the MediaStore data column replaces it when the
			// resolver returns a row. If the file does not exist, the page stays open.
			String path = uri.getPath();
			Cursor c = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					path = c.getString(0);
				}
				c.close();
			}
			if (path != null && new File(path).exists()) {
				done(1, path);
			}
		}
	}

	/**
	 * Type 1 is a photo and type 2 is a video; the path goes in the String extra.
	 */
	private void done(int type, String path) {
		Intent result = new Intent();
		result.putExtra("com.brinotro.xdddev.yuan.Type", type);
		result.putExtra("com.brinotro.xdddev.yuan.String", path);
		setResult(RESULT_OK, result);
		finish();
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// When the camera opened before the surface existed, the preview is attached here; a
		// failure ends the page as cancelled.
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (Exception e) {
				cancel();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}

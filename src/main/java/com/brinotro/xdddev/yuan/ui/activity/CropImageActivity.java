/*
 * Crops a loaded picture to a square and saves it as a JPEG. onCreate decodes the picture from the
 * intent and adds a CropView whose frame starts as the largest centred square; dragging moves the
 * frame inside the bitmap. Done draws the frame's region scaled into a square of COVER_SIZE or
 * ICON_SIZE, writes it with saveJpeg and returns the path. Cancel, back and a failed load return
 * image_source with RESULT_CANCELED. The decoded bitmap belongs to the activity and is recycled in
 * onDestroy.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.system.ImageManager;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.BitmapUtil;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 把选好的图片裁成正方形的封面（crop_type 0）或头像（1）：拖动取景框，点完成后返回裁好的文件路径。
 * 取消时带回 image_source，调用方据此重新打开相机或相册。
 */
public class CropImageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	/** 读入图片的长边上限 */
	static final int MAX_SIZE = 1280;
	/** 裁出的边长：封面、头像 */
	private static final int COVER_SIZE = 720;
	private static final int ICON_SIZE = 320;

	private Bitmap mBitmap;
	private CropView mCropView;
	private int mCropType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_activity);
		if (mInitViewFail) return;
		// The default is 1, and any value other than 0 gives the 320-pixel icon size.
		mCropType = getIntent().getIntExtra("crop_type", 1);
		mBitmap = loadPicture(this, getIntent());
		if (mBitmap == null) {
			activityToast.show(R.string.cannot_loading_picture, Toast.LENGTH_LONG);
			cancel();
			return;
		}
		TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
		titleBar.setTitleActionBar(1, getString(R.string.common_cancel), 0, getString(R.string.crop_title),
				getString(R.string.common_done));
		titleBar.setTitleActionBarListener(this);
		mCropView = new CropView(this);
		((ViewGroup) findViewById(R.id.crop_container)).addView(mCropView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtil.recycleBitmap(mBitmap);
	}

	/** 按 image_path 或 uri 读入图片，长边不超过 MAX_SIZE；读不出时为 null */
	static Bitmap loadPicture(Context context, Intent intent) {
		String path = intent.getStringExtra("image_path");
		if (path != null) {
			// image_path wins when both image_path and uri are given.
			return ImageManager.decode(path, MAX_SIZE / 2);
		}
		Uri uri = intent.getParcelableExtra("uri");
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the dimensions; the stream is opened a second time because
			// the first decode consumes it.
			opts.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Integer halving steps: a 4000x3000 image gives 4000 > 1280, then 2000 > 1280, then
			// 1000, so a sample size of 4 yields about 1000x750.
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIZE) {
				opts.inSampleSize *= 2;
			}
			in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any open or decode failure gives null, which onCreate reports before cancelling.
			return null;
		}
	}

	/** 写成临时目录下的 JPEG 文件，返回路径；失败时为 null */
	static String saveJpeg(Bitmap bitmap, String prefix) {
		// Each file gets the prefix plus a timestamp, and is written at JPEG quality 90.
		File file = new File(ImageManager.getTempDirectory(), prefix + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	private void cancel() {
		Intent data = new Intent();
		// The caller's image_source is passed back, or -1 when none was given.
		data.putExtra("image_source", getIntent().getIntExtra("image_source", -1));
		setResult(RESULT_CANCELED, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		if (clicked == TitleActionBar.TitleButton.LEFT) {
			cancel();
		} else if (clicked == TitleActionBar.TitleButton.RIGHT) {
			int size = mCropType == 0 ? COVER_SIZE : ICON_SIZE;
			Bitmap cropped = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			// The frame, in bitmap pixels, is scaled onto the output square with filtering; for
			// example, a 750-pixel frame is scaled down to 720 for a cover.
			new Canvas(cropped).drawBitmap(mBitmap, mCropView.mFrame, new Rect(0, 0, size, size),
					new Paint(Paint.FILTER_BITMAP_FLAG));
			String path = saveJpeg(cropped, "crop_");
			cropped.recycle();
			// A null path means the write failed; the page stays open so Done can be tried again.
			if (path == null) {
				activityToast.show(R.string.err_out_of_memory, Toast.LENGTH_LONG);
				return;
			}
			Intent data = new Intent();
			data.putExtra("com.brinotro.xdddev.yuan.String", path);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/** 显示图片和正方形取景框；mFrame 为取景框在图片上的位置（图片像素） */
	private class CropView extends View {
		/**
		 * Always square, with a side equal to the shorter bitmap edge; touches move it but never
		 * resize it.
		 */
		final Rect mFrame;
		private final Paint mPaint = new Paint();
		private float mScale;
		private float mLastX, mLastY;

		CropView(Context context) {
			super(context);
			int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
			int left = (mBitmap.getWidth() - side) / 2;
			int top = (mBitmap.getHeight() - side) / 2;
			mFrame = new Rect(left, top, left + side, top + side);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.WHITE);
			mPaint.setStrokeWidth(4);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The scale fits the whole bitmap in the view: a 1000x750 bitmap in a 1080x1500 view
			// gives min(1.08, 2.0) = 1.08. Touch handling uses this value, so moves before the
			// first draw are ignored while it is still 0.
			mScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
			canvas.save();
			canvas.scale(mScale, mScale);
			canvas.drawBitmap(mBitmap, 0, 0, null);
			canvas.drawRect(new RectF(mFrame), mPaint);
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE && mScale > 0) {
				int dx = (int) ((event.getX() - mLastX) / mScale);
				int dy = (int) ((event.getY() - mLastY) / mScale);
				// The view-pixel delta is turned into bitmap pixels and clamped so the frame stays
				// inside the bitmap; with the frame's left edge at 100, a drag of -150 becomes
				// -100.
				dx = Math.max(-mFrame.left, Math.min(dx, mBitmap.getWidth() - mFrame.right));
				dy = Math.max(-mFrame.top, Math.min(dy, mBitmap.getHeight() - mFrame.bottom));
				mFrame.offset(dx, dy);
				invalidate();
			}
			// The position is recorded on every event, including DOWN, so the first MOVE is
			// measured from the touch point.
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		}
	}
}

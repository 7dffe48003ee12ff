/*
 * Shows a bitmap through an image matrix that the caller's touch handling moves. setScreenSize
 * fits and centres the bitmap and records the smallest allowed scale. init and getOldDist copy the
 * current matrix into mSaved, together with the touch point or the two-finger distance and
 * midpoint. drag and zoom rebuild mMatrix from that copy on each move, so motion is measured from
 * the gesture start instead of piling up. update then clamps the scale and position and copies the
 * result back; it does nothing until setScreenSize has supplied a bitmap.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的图片。触摸由页面的 OnTouchListener 驱动：init 记下按下点，getOldDist
 * 记下双指起始距离，drag/zoom 跟随手指，update 在松手后把图片收回到合理的大小和位置。
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	private final Matrix mSaved = new Matrix();
	private final PointF mStart = new PointF();
	private final PointF mMid = new PointF();
	/**
	 * Starts at 1, below the 10 px threshold, so zoom ignores moves until getOldDist has measured
	 * a real two-finger distance.
	 */
	private float mOldDist = 1f;
	private float mMinScale = 1f;
	private int mScreenWidth;
	private int mScreenHeight;
	private Bitmap mBitmap;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * 显示图片并让它居中、完整地放进给定的屏幕区域。
	 */
	public void setScreenSize(Context context, int width, int height, Bitmap bm) {
		mScreenWidth = width;
		mScreenHeight = height;
		mBitmap = bm;
		setImageBitmap(bm);
		// A bitmap of 800×600 in a 400×400 area gives min(0.5, 0.667) = 0.5. It is drawn at
		// 400×300 and shifted by (0, 50) to centre it.
		mMinScale = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
		mMatrix.setScale(mMinScale, mMinScale);
		mMatrix.postTranslate((width - bm.getWidth() * mMinScale) / 2,
				(height - bm.getHeight() * mMinScale) / 2);
		setImageMatrix(mMatrix);
	}

	public void init(MotionEvent event) {
		mSaved.set(mMatrix);
		mStart.set(event.getX(), event.getY());
	}

	public float getOldDist(MotionEvent event) {
		mOldDist = spacing(event);
		mSaved.set(mMatrix);
		mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
		return mOldDist;
	}

	public void drag(MotionEvent event) {
		mMatrix.set(mSaved);
		mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
		setImageMatrix(mMatrix);
	}

	public void zoom(MotionEvent event) {
		// Start distances under 10 px are ignored, including the 0 that spacing returns for a
		// single pointer, so the ratio below cannot jump to a huge value.
		if (event.getPointerCount() < 2 || mOldDist < 10f) {
			return;
		}
		// If the fingers start 100 px apart and move to 150 px, the scale is 1.5, applied around
		// the midpoint recorded at the start.
		float scale = spacing(event) / mOldDist;
		mMatrix.set(mSaved);
		mMatrix.postScale(scale, scale, mMid.x, mMid.y);
		setImageMatrix(mMatrix);
	}

	/**
	 * 手势结束（mode 0 无、1 拖动、2 缩放）：缩放限制在完整显示到 4 倍之间，
	 * 比屏幕小的一边居中，比屏幕大的一边不留空白。
	 */
	public void update(int mode) {
		if (mBitmap == null) {
			return;
		}
		float[] v = new float[9];
		mMatrix.getValues(v);
		// Only the x scale is read, because every scaling step here is uniform, so the x and y
		// scales stay equal.
		float scale = v[Matrix.MSCALE_X];
		if (scale < mMinScale) {
			// With mMinScale at 0.5 and a current scale of 0.25, the image is scaled by 2 about
			// the screen centre back to full fit.
			mMatrix.postScale(mMinScale / scale, mMinScale / scale, mScreenWidth / 2f, mScreenHeight / 2f);
		} else if (scale > mMinScale * MAX_SCALE) {
			float f = mMinScale * MAX_SCALE / scale;
			mMatrix.postScale(f, f, mScreenWidth / 2f, mScreenHeight / 2f);
		}
		RectF r = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(r);
		// The bitmap's mapped bounds decide the shift on each axis separately.
		mMatrix.postTranslate(offset(r.left, r.right, mScreenWidth), offset(r.top, r.bottom, mScreenHeight));
		setImageMatrix(mMatrix);
		// Keeps mSaved equal to the clamped matrix, so a later drag or zoom starts from what is on
		// screen.
		mSaved.set(mMatrix);
	}

	private static float offset(float start, float end, int size) {
		// On a 400 px side: a span of 0..300 fits and shifts by (400 − 300) / 2 − 0 = 50 to
		// centre. A span of 50..850 shifts by −50 to close the gap on the left. A span of
		// −100..700 covers both edges and stays put.
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	private static float spacing(MotionEvent event) {
		// Returns 0 for one pointer, and zoom's 10 px guard then rejects that 0 when it is stored
		// as mOldDist.
		if (event.getPointerCount() < 2) {
			return 0f;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}

/*
 * Clips the image's drawing to a rounded rectangle covering the whole view, with a corner radius
 * one eighth of the shorter side, and rebuilds the clip path on every draw so that size changes
 * are followed.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 四角裁成圆角（半径为宽度的八分之一）的 ImageView。
 */
public class RoundedCornersImage extends ImageView {

	private final Path mClip = new Path();
	private final RectF mRect = new RectF();

	public RoundedCornersImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For a 160×80 view the radius is min(160, 80) / 8 = 10.
		float radius = Math.min(getWidth(), getHeight()) / 8f;
		mRect.set(0, 0, getWidth(), getHeight());
		mClip.reset();
		mClip.addRoundRect(mRect, radius, radius, Path.Direction.CW);
		// The save and restore pair keeps the clip from affecting anything drawn on the canvas
		// after this view.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}

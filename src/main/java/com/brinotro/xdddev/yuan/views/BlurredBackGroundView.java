/*
 * Image view that rebuilds its image matrix after each measure pass, scaling the drawable
 * uniformly to the measured width and shifting it vertically by an offset computed from that width
 * and the drawable's aspect ratio. Without a drawable the matrix is left untouched.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BlurredBackGroundView extends ImageView {

	public BlurredBackGroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateImageMatrix();
	}

	public void updateImageMatrix() {
		if (getDrawable() == null)
			return;
		Matrix localMatrix = getImageMatrix();
		localMatrix.reset();

		float f = (float) getMeasuredWidth()
				/ getDrawable().getIntrinsicWidth();
		localMatrix.setScale(f, f);

		// For a 400px-wide view and a 200x100 drawable, the scale is 2, f1 is -100 and f2 is -100
		// + 0.5 * 16 / 2 = -96.
		float f1 = -getMeasuredWidth() * 0.5F * 0.5F;

		float origScale1 = 16;
		float f2 = f1
				+ (((float) getDrawable().getIntrinsicHeight() / getDrawable()
						.getIntrinsicWidth()) * origScale1 / 2.0f);

		localMatrix.postTranslate(0, f2);
		setImageMatrix(localMatrix);
		invalidate();
	}
}

/*
 * Draws 27 index characters in equal cells down the view and turns touches into cell indexes. It
 * reports the same a–z and '#' set that PinyinSortUtil uses for its index letters, and yOff is the
 * top of the cell in parent coordinates.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖排的字母索引条 a-z 和 #（显示为大写）。手指按下或滑过时报告所在字母
 * 和该字母格在父布局中的纵坐标，抬起时报告 onLetterUp。
 */
public class LettersSelectionBar extends View {

	public interface OnLetterSelectedListener {
		void onLetterSelected(char letter, int yOff);

		void onLetterUp(char letter, int yOff);
	}

	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz#";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnLetterSelectedListener mListener;
	private int mSelected = -1;

	public LettersSelectionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnLetterSelectedListener(OnLetterSelectedListener listener) {
		mListener = listener;
	}

	public void setBarTextColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = (float) getHeight() / LETTERS.length();
		// For example, a height of 540 gives cells of 20 and a text size of 16 if the width
		// allows, which puts the 'A' baseline at 20 − 2 = 18.
		mPaint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length(); i++) {
			canvas.drawText(String.valueOf(Character.toUpperCase(LETTERS.charAt(i))), getWidth() / 2f,
					cell * (i + 1) - (cell - mPaint.getTextSize()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float cell = (float) getHeight() / LETTERS.length();
		// The index is clamped, so a finger above or below the bar stays on 'a' or '#'. A y of 45
		// with cells of 20 gives index 2, which is 'c'.
		int index = Math.max(0, Math.min(LETTERS.length() - 1, (int) (event.getY() / cell)));
		int yOff = getTop() + (int) (index * cell);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Only a move into a new cell is reported. Resetting mSelected on up lets the next
			// press on the same letter report again.
			if (index != mSelected) {
				mSelected = index;
				if (mListener != null) {
					mListener.onLetterSelected(LETTERS.charAt(index), yOff);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mSelected = -1;
			if (mListener != null) {
				mListener.onLetterUp(LETTERS.charAt(index), yOff);
			}
			return true;
		default:
			// Every event is consumed, so the bar keeps receiving the whole gesture.
			return true;
		}
	}
}

/*
 * Inflates a three-part title bar into itself, keeps its left, middle and right text views, and
 * reports their clicks as a TitleButton to the single registered listener. setTitleActionBar fills
 * in texts and icons and shows or hides the side buttons by type, while the smaller setters change
 * one part at a time. An optional dropdown menu is built by setMenu and opened or closed below the
 * bar by showMenu and hideMenu, which do nothing until setMenu has run.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.widget.TitleBarPopupWindow;

/**
 * 标题栏：左按钮、标题、右按钮。点击通过 TitleActionBarListener 报告。
 * 类型：1 左右按钮，2 只有标题，3 只有左按钮，4 只有右按钮。
 */
public class TitleActionBar extends RelativeLayout implements View.OnClickListener {

	public enum TitleButton {
		LEFT, MIDDLE, RIGHT
	}

	public interface TitleActionBarListener {
		void onActionButtonClicked(TitleButton clicked);
	}

	private TextView mLeft;
	private TextView mMiddle;
	private TextView mRight;
	private TitleActionBarListener mListener;
	private TitleBarPopupWindow mMenu;

	public TitleActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_title_action_bar, this);
		// The default colour is applied only when the inflated XML gave no background, so a
		// background set in the layout that uses this bar takes precedence.
		if (getBackground() == null) {
			setBackgroundResource(R.color.widget_title_bg);
		}
		mLeft = (TextView) findViewById(R.id.widget_title_left);
		mMiddle = (TextView) findViewById(R.id.widget_title_middle);
		mRight = (TextView) findViewById(R.id.common_title_right_clickable);
		mLeft.setOnClickListener(this);
		mMiddle.setOnClickListener(this);
		mRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive before setTitleActionBarListener is called are dropped.
		if (mListener == null) {
			return;
		}
		if (v == mLeft) {
			mListener.onActionButtonClicked(TitleButton.LEFT);
		} else if (v == mRight) {
			// Checked so that no click is reported while setRightButtonClickable(false) is in
			// effect.
			if (mRight.isEnabled()) {
				mListener.onActionButtonClicked(TitleButton.RIGHT);
			}
		} else {
			// Only the three text views register this listener, so any view reaching this branch
			// is the middle title.
			mListener.onActionButtonClicked(TitleButton.MIDDLE);
		}
	}

	public void setTitleActionBarListener(TitleActionBarListener listener) {
		mListener = listener;
	}

	public void setTitleActionBar(int type, String leftText, int leftPicId, String middleText,
			String rightText) {
		// Passes 0 for the middle and right pictures, which means neither gets an icon.
		setTitleActionBar(type, leftText, leftPicId, middleText, 0, rightText, 0);
	}

	/**
	 * 图片 id 小于等于 0 表示没有图片；左按钮既无文字又无图片时显示“返回”。
	 */
	public void setTitleActionBar(int type, String leftText, int leftPicId, String middleText,
			int middlePicId, String rightText, int rightPicId) {
		// "Back" replaces the left text only when the text is null and there is no picture; an
		// empty string stays empty.
		if (leftText == null && leftPicId <= 0) {
			leftText = getContext().getString(R.string.widget_title_back);
		}
		mLeft.setText(leftText);
		// The arguments are left, top, right and bottom drawables, and 0 clears a slot, so the
		// left and right buttons show their icon before the text and the title shows its icon
		// after the text.
		mLeft.setCompoundDrawablesWithIntrinsicBounds(leftPicId > 0 ? leftPicId : 0, 0, 0, 0);
		mMiddle.setText(middleText);
		mMiddle.setCompoundDrawablesWithIntrinsicBounds(0, 0, middlePicId > 0 ? middlePicId : 0, 0);
		mRight.setText(rightText);
		mRight.setCompoundDrawablesWithIntrinsicBounds(rightPicId > 0 ? rightPicId : 0, 0, 0, 0);
		// Type 1 shows both buttons, 3 shows only the left one and 4 only the right one; 2 or any
		// other value hides both, and the title is never hidden here.
		mLeft.setVisibility(type == 1 || type == 3 ? VISIBLE : GONE);
		mRight.setVisibility(type == 1 || type == 4 ? VISIBLE : GONE);
	}

	public void setLeftText(String text) {
		mLeft.setText(text);
	}

	public void setMiddleText(String text) {
		mMiddle.setText(text);
	}

	/** 标题下面一行显示副标题（如相册名） */
	public void setMiddleText(String text, String subText) {
		// ("相册", "家庭") produces two lines, "相册" above "家庭". A null subText leaves only the first
		// line.
		mMiddle.setText(subText == null ? text : text + "\n" + subText);
	}

	public void setRightText(String text) {
		mRight.setText(text);
	}

	public void setRightVisible(boolean visible) {
		mRight.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * 不可点击时右按钮变灰，点击不再报告。
	 */
	public void setRightButtonClickable(boolean clickable) {
		mRight.setEnabled(clickable);
		// The alpha value of 0.4 is the greyed look of a button that cannot be clicked.
		mRight.setAlpha(clickable ? 1f : 0.4f);
	}

	/**
	 * 设置点击标题时弹出的菜单（showMenu/hideMenu 打开、关闭它）。
	 */
	public void setMenu(String[] items, TitleBarPopupWindow.MenuItemOnClickListener listener,
			int selectedIndex) {
		mMenu = new TitleBarPopupWindow(getContext(), items, listener, selectedIndex);
	}

	public void showMenu() {
		// The isShowing check keeps a second showMenu call from re-anchoring a menu that is
		// already open.
		if (mMenu != null && !mMenu.isShowing()) {
			mMenu.showAsDropDown(this);
		}
	}

	public void hideMenu() {
		if (mMenu != null && mMenu.isShowing()) {
			mMenu.dismiss();
		}
	}
}

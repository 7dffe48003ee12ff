/*
 * Inflates a message, three buttons and a full-screen overlay into this view and wraps them in a
 * focusable PopupWindow shown centered over the view. Callers fill it with setContent, which uses
 * the first button and an optional second one, or with setFirstSignContent, which uses only the
 * third, and then call showMenu. Tapping the overlay or calling closeMenu dismisses it. init()
 * must have run before any of these methods, since each one reads the views or the window that
 * init() creates.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;

public class GuidePopupView extends RelativeLayout {

	private Context mContext;

	private View mGuideOverlay;

	private Button mBtn;
	private TextView mText;
	private Button mBtn2;
	private Button mBtn3;

	private PopupWindow window;
	private View view;

	public GuidePopupView(Context context) {
		// Only this constructor builds the popup window. The other two leave
		// window unset until init() runs.
		this(context, null);
		init();
	}

	public GuidePopupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GuidePopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void init() {
		// Because the layout is attached to this, view is this layout itself, and it becomes the
		// popup's content below.
		view = LayoutInflater.from(mContext).inflate(
				R.layout.guide_popup_dialog, this);

		mGuideOverlay = view.findViewById(R.id.guide_overlay);

		mText = (TextView) findViewById(R.id.guide_message);

		mBtn = (Button) findViewById(R.id.guide_button);

		mBtn2 = (Button) findViewById(R.id.guide_button2);

		mBtn3 = (Button) findViewById(R.id.guide_button3);

		// Consumes clicks so they do not reach the overlay
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		mGuideOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});

		// The final true makes the window focusable, so it takes key and touch focus while it is
		// shown. Together with setOutsideTouchable, a touch outside it dismisses it.
		window = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);

		window.setOutsideTouchable(true);
		window.setAnimationStyle(R.style.composer_button_animation);
	}

	public void showMenu() {
		// The isShowing checks make repeated show or close calls do nothing.
		if (!window.isShowing()) {
			window.showAtLocation(this, Gravity.CENTER, 0, 0);
		}
	}

	public void closeMenu() {
		if (window.isShowing()) {
			window.dismiss();
		}
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public void setContent(String content, String buttonText,
			OnClickListener btnListener, String buttonText2,
			OnClickListener btnListener2) {
		mText.setText(content);
		mBtn.setVisibility(VISIBLE);
		mBtn.setText(buttonText);
		// A null listener leaves the button with no click action. Each call replaces the listeners
		// set by earlier ones.
		mBtn.setOnClickListener(btnListener);

		// The second button is shown only when its text is non-null. The third is always hidden
		// here, and the first button is always shown.
		if (buttonText2 != null) {
			mBtn2.setVisibility(VISIBLE);
			mBtn2.setText(buttonText2);
			mBtn2.setOnClickListener(btnListener2);
		} else {
			mBtn2.setVisibility(GONE);
		}
		mBtn3.setVisibility(GONE);
	}

	/**
	 * Switches to the single third button, hiding the first two even if setContent showed them
	 * before.
	 */
	public void setFirstSignContent(String content, String buttonText,
			OnClickListener btnListener) {
		mBtn.setVisibility(GONE);
		mBtn2.setVisibility(GONE);
		mBtn3.setVisibility(VISIBLE);

		mText.setText(content);
		mBtn3.setText(buttonText);
		mBtn3.setOnClickListener(btnListener);
	}
}

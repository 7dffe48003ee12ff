/*
 * Base for activities with a title bar. It treats the left title button as back and lets
 * subclasses attach a dropdown menu to a title bar found by view id. Subclasses override
 * onActionButtonClicked to handle other buttons.
 */
package com.brinotro.xdddev.yuan.ui.activity.bases;

import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.widget.TitleBarPopupWindow;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 带标题栏的页面基类：子类监听标题栏按钮，点击标题可弹出下拉菜单（initTitleMenu）。
 */
public abstract class MagicMenuBaseActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	protected TitleActionBar mTitleActionBar;

	/** 布局里 viewId 的标题栏，没有时为 null */
	protected TitleActionBar getTitleActionBar(int viewId) {
		return (TitleActionBar) findViewById(viewId);
	}

	/** 默认：左按钮返回 */
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		if (clicked == TitleActionBar.TitleButton.LEFT) {
			// Goes through onBackPressed rather than finish, so any back handling a subclass adds
			// also runs here.
			onBackPressed();
		}
	}

	/** 给 viewId 的标题栏设置下拉菜单，selectedIndex 为标出的一项 */
	protected void initTitleMenu(int viewId, String[] items, TitleBarPopupWindow.MenuItemOnClickListener listener,
			int selectedIndex) {
		TitleActionBar bar = getTitleActionBar(viewId);
		// A missing view is ignored, so a call made before the layout is set does nothing.
		if (bar != null) {
			bar.setMenu(items, listener, selectedIndex);
		}
	}
}

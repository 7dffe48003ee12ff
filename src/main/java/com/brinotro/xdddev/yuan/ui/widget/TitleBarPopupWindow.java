package com.brinotro.xdddev.yuan.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 标题栏下拉菜单：点击一项后标出它、通知监听者并关闭。
 */
public class TitleBarPopupWindow extends PopupWindow {

    public interface MenuItemOnClickListener {
        void onClick(MagicMenu menu, String menuItem, int position);
    }

    public TitleBarPopupWindow(Context context, final String[] items,
            final MenuItemOnClickListener listener, int selectedIndex) {
        super(context);
        MagicMenu menu = new MagicMenu(context, items, new MagicMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                dismiss();
                if (listener != null) {
                    listener.onClick((MagicMenu) getContentView(), items[position], position);
                }
            }
        });
        menu.setSelectedIndex(selectedIndex);
        setContentView(menu);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }
}

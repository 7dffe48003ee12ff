package com.brinotro.xdddev.yuan.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 从底部列出的操作菜单；点一项后关闭并交给 OnMenuItemClickListener。
 */
public class PopupMenuDialog {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public static class MenuItem {
        private final int mItemId;
        private final int mTitleRes;

        MenuItem(int itemId, int titleRes) {
            mItemId = itemId;
            mTitleRes = titleRes;
        }

        public int getItemId() {
            return mItemId;
        }
    }

    /** 菜单项，按加入的顺序显示 */
    public static class DialogMenu {
        private final List<MenuItem> mItems = new ArrayList<MenuItem>();

        public void add(int groupId, int itemId, int order, int titleRes) {
            mItems.add(new MenuItem(itemId, titleRes));
        }

        public void clear() {
            mItems.clear();
        }

        public int size() {
            return mItems.size();
        }
    }

    private final Context mContext;
    private final DialogMenu mMenu = new DialogMenu();
    private OnMenuItemClickListener mListener;

    public PopupMenuDialog(Context context) {
        mContext = context;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    public DialogMenu getMenu() {
        return mMenu;
    }

    /** 菜单为空时不显示 */
    public void show() {
        final List<MenuItem> items = new ArrayList<MenuItem>(mMenu.mItems);
        if (items.isEmpty()) {
            return;
        }
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = mContext.getString(items.get(i).mTitleRes);
        }
        new AlertDialog.Builder(mContext).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onMenuItemClick(items.get(which));
                }
            }
        }).show();
    }
}

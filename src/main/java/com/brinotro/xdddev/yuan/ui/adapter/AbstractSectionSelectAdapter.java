/*
 * Base adapter for a sectioned checklist. Subclasses fill mItems in buildSections and decide the
 * checked state through isChecked and toggle. getView binds each Item to one row layout. Header
 * rows show only a gray label. Other rows toggle when their checkbox is clicked; a row click
 * either toggles the row or, for accessible rows, calls the listener. Every toggle ends in
 * notifyDataSetChanged, so all rows rebind from isChecked.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分段的勾选列表：段标题行，以及可勾选的行；可进入的行（accessible）点击时交给监听者打开下一级，勾选框仍可直接勾选。
 */
public abstract class AbstractSectionSelectAdapter extends BaseAdapter {

    /**
     * One row: header rows are never checked or clickable, and accessible rows show an arrow.
     */
    public static class Item {
        private final Object id;
        final CharSequence label;
        final boolean header;
        final boolean accessible;

        public Item(Object id, CharSequence label, boolean header, boolean accessible) {
            this.id = id;
            this.label = label;
            this.header = header;
            this.accessible = accessible;
        }

        public Object getId() {
            return id;
        }
    }

    public interface OnAccessibleItemClickListener {
        void onItemClicked(View v, AbstractSectionSelectAdapter.Item item, int position);
    }

    protected final Context mContext;
    protected final List<Item> mItems = new ArrayList<Item>();
    /**
     * Optional; while it is unset, row clicks on accessible items do nothing.
     */
    private OnAccessibleItemClickListener mListener;

    protected AbstractSectionSelectAdapter(Context context) {
        mContext = context;
    }

    public void setOnAccessibleItemClickListener(OnAccessibleItemClickListener listener) {
        mListener = listener;
    }

    /** 用本地数据重建各段，返回段数 */
    public abstract int buildSections();

    protected abstract boolean isChecked(Item item);

    protected abstract void toggle(Item item);

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.forum_add_member_item, parent, false);
        final Item item = mItems.get(position);
        ((TextView) v.findViewById(R.id.forum_add_member_label)).setText(item.label);
        CheckBox check = (CheckBox) v.findViewById(R.id.forum_add_member_check);
        check.setVisibility(item.header ? View.GONE : View.VISIBLE);
        // Header rows always show unchecked, and isChecked is never called for them.
        check.setChecked(!item.header && isChecked(item));
        v.findViewById(R.id.forum_add_member_arrow).setVisibility(item.accessible ? View.VISIBLE : View.GONE);
        v.setBackgroundColor(item.header ? Color.LTGRAY : Color.TRANSPARENT);
        // Listeners are replaced on every bind, so a recycled row never acts on the item it showed
        // before.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle(item);
                notifyDataSetChanged();
            }
        });
        // Header rows get a null listener, so a recycled row that used to hold a plain item stops
        // responding to clicks.
        v.setOnClickListener(item.header ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.accessible) {
                    if (mListener != null) {
                        mListener.onItemClicked(view, item, position);
                    }
                } else {
                    toggle(item);
                    notifyDataSetChanged();
                }
            }
        });
        return v;
    }
}

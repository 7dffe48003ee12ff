/*
 * Base ListView adapter over a list the caller supplies. Subclasses make a holder for each new row
 * through getHolder. getView either creates a holder or reuses the one stored in the recycled
 * row's tag, then binds the item and returns the holder's view.
 */
package com.brinotro.xdddev.yuan.newadd.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinotro.xdddev.yuan.newadd.adapter.holder.BaseListHolder;

import java.util.List;

/**
 * 列表适配器：每行一个 BaseListHolder（由子类的 getHolder 创建），复用时从 View 的 tag 取回。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected List<T> list;
    protected Context context;

    public BaseListAdapter(List<T> list, Context context) {
        this.list = list;
        this.context = context;
    }

    protected abstract BaseListHolder<T> getHolder();

    @Override
    public int getCount() {
        // A null list counts as empty, though getItem still expects a non-null list.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseListHolder<T> holder;
        if (convertView == null) {
            holder = getHolder();
        } else {
            // Relies on the holder having set itself as its view's tag; getView never sets the tag
            // itself.
            holder = (BaseListHolder<T>) convertView.getTag();
        }
        holder.bindData(getItem(position), position);
        return holder.getHolderView();
    }
}

/*
 * Base RecyclerView holder that inflates layoutResId against parent without attaching it.
 * RecyclerAdapter calls setData on bind and onItemViewClick on click.
 */
package com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 列表项：构造时载入布局并调用 onInitializeView（子类在其中找控件，所以子类字段不要有初始值），
 * 绑定时 setData，点击时 onItemViewClick
 */
public class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(ViewGroup parent, int layoutResId) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
        onInitializeView();
    }

    public void onInitializeView() {
    }

    public void setData(T object) {
    }

    public void onItemViewClick(T object) {
    }

    /**
     * Casts to whatever view type the caller assigns the result to; a wrong type fails with
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        return (V) itemView.findViewById(id);
    }
}

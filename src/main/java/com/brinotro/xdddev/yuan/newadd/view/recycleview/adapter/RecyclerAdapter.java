/*
 * RecyclerView adapter that keeps its own item list. Subclasses create the holders. Binding passes
 * the item to setData and sets a click listener that calls onItemViewClick with that item. addAll
 * and clear change the list and send the matching notifications.
 */
package com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {

    private final List<T> mData = new ArrayList<T>();

    /** 子类用 context 建列表项 */
    public RecyclerAdapter(Context context) {
    }

    public abstract BaseViewHolder<T> onCreateBaseViewHolder(ViewGroup parent, int viewType);

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateBaseViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder<T> holder, int position) {
        final T item = mData.get(position);
        holder.setData(item);
        // A new listener on each bind captures the item for this position and replaces the one
        // from the holder's earlier use.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.onItemViewClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void addAll(List<T> list) {
        int start = mData.size();
        mData.addAll(list);
        // Only the appended range is announced; with 5 items and 3 new, this calls
        // notifyItemRangeInserted(5, 3).
        notifyItemRangeInserted(start, list.size());
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }
}

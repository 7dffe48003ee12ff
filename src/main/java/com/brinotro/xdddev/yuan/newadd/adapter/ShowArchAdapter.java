/*
 * Supplies rows for a recycler list of article items. The base RecyclerAdapter asks
 * onCreateBaseViewHolder for holders, and each one is a ShowArchHolder given the stored context,
 * which it uses to load images and start the article screen.
 */
package com.brinotro.xdddev.yuan.newadd.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.brinotro.xdddev.yuan.newadd.adapter.holder.ShowArchHolder;
import com.brinotro.xdddev.yuan.newadd.bean.ShowArchBean;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.RecyclerAdapter;

public class ShowArchAdapter extends RecyclerAdapter<ShowArchBean.Items> {

    private final Context mContext;

    public ShowArchAdapter( Context context ) {
        super( context );
        this.mContext = context;
    }

    @Override
    public BaseViewHolder<ShowArchBean.Items> onCreateBaseViewHolder ( ViewGroup parent, int viewType ) {
        return new ShowArchHolder(parent, mContext);
    }
}

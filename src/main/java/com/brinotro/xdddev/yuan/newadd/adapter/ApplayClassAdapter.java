/*
 * Supplies rows for a recycler list of class-join requests. The base RecyclerAdapter asks
 * onCreateBaseViewHolder for holders, and each one is an ApplayClassHolder built with the stored
 * Activity.
 */
package com.brinotro.xdddev.yuan.newadd.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.brinotro.xdddev.yuan.newadd.adapter.holder.ApplayClassHolder;
import com.brinotro.xdddev.yuan.newadd.bean.ApplayClassBean;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.RecyclerAdapter;

public class ApplayClassAdapter extends RecyclerAdapter<ApplayClassBean.Requests> {
    private final Activity mContext;
    public ApplayClassAdapter( Activity context ) {
        super( context );
        this.mContext = context;
    }

    @Override
    public BaseViewHolder<ApplayClassBean.Requests> onCreateBaseViewHolder ( ViewGroup parent, int viewType ) {
        // The view type is ignored, so every row uses the same holder and layout.
        return new ApplayClassHolder(parent, mContext);
    }
}

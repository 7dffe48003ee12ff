/*
 * Base for list-row holders. The constructor builds the row view through initHolderView and tags
 * the view with the holder, and bindData fills it for one position.
 */
package com.brinotro.xdddev.yuan.newadd.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseListHolder<T> {
    public View holderView;
    public Context context;
    public LayoutInflater inflater;

    public BaseListHolder (Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // initHolderView runs during the base constructor, so any subclass field initializer later
        // overwrites what it set.
        holderView = initHolderView();
        holderView.setTag(this);
    }

    public View getHolderView() {
        return holderView;
    }

    public abstract View initHolderView();

    public abstract void bindData(T t, int position);
}

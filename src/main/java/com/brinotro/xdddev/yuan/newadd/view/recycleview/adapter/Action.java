/*
 * Callback with no arguments; RefreshRecyclerView uses it for refresh and load more.
 */
package com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter;

public interface Action {
    void onAction();
}

/*
 * Builds its child views in code: a SwipeRefreshLayout holding a RecyclerView fills the space,
 * with a hidden no-more text below it. A pull clears mNoMore and runs the refresh action. When
 * scrolling stops at the bottom of a non-empty list, the load-more action runs. Callers end a
 * round with dismissSwipeRefresh or showNoMore.
 */
package com.brinotro.xdddev.yuan.newadd.view.recycleview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.RecyclerAdapter;

/**
 * 下拉刷新、滑到底加载更多的列表。列表为空时不加载更多；showNoMore 之后到下次刷新前也不再加载，
 * 并在列表下方显示“没有更多了”。
 */
public class RefreshRecyclerView extends LinearLayout {

    private final SwipeRefreshLayout mSwipeRefresh;
    private final RecyclerView mRecyclerView;
    private final TextView mNoMoreView;
    private Action mRefreshAction;
    private Action mLoadMoreAction;
    /**
     * Set by showNoMore and cleared by a pull or by showSwipeRefresh; while it is set, the scroll
     * listener skips the load-more action.
     */
    private boolean mNoMore;

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mSwipeRefresh = new SwipeRefreshLayout(context);
        mRecyclerView = new RecyclerView(context);
        mSwipeRefresh.addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 lets the list take whatever space the no-more text leaves.
        addView(mSwipeRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mNoMoreView = new TextView(context);
        mNoMoreView.setText("没有更多了");
        mNoMoreView.setGravity(Gravity.CENTER);
        // These padding values are in pixels, not dp.
        mNoMoreView.setPadding(0, 20, 0, 20);
        mNoMoreView.setVisibility(GONE);
        addView(mNoMoreView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mNoMore = false;
                mNoMoreView.setVisibility(GONE);
                if (mRefreshAction != null) {
                    mRefreshAction.onAction();
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A missing adapter counts as zero items.
                int count = recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
                // Checked only when scrolling goes idle. canScrollVertically(1) being false means
                // the list is already at its bottom edge.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && mLoadMoreAction != null && !mNoMore && count > 0
                        && !recyclerView.canScrollVertically(1)) {
                    mLoadMoreAction.onAction();
                }
            }
        });
    }

    public void setSwipeRefreshColors(int... colors) {
        mSwipeRefresh.setColorSchemeColors(colors);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerAdapter<?> adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setRefreshAction(Action action) {
        mRefreshAction = action;
    }

    public void setLoadMoreAction(Action action) {
        mLoadMoreAction = action;
    }

    /** 显示下拉刷新的圈（不触发刷新） */
    public void showSwipeRefresh() {
        // Resets the no-more state the same way a pull does, so load more works again after a
        // reload started in code.
        mNoMore = false;
        mNoMoreView.setVisibility(GONE);
        mSwipeRefresh.setRefreshing(true);
    }

    public void dismissSwipeRefresh() {
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Also stops the spinner, so callers need not call dismissSwipeRefresh as well.
     */
    public void showNoMore() {
        mNoMore = true;
        mSwipeRefresh.setRefreshing(false);
        mNoMoreView.setVisibility(VISIBLE);
    }
}

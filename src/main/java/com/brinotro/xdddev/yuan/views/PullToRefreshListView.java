/*
 * Extends ListView with pull actions. Pulling down at the top grows the header TextView's height,
 * and pulling up at the bottom grows the footer TextView's bottom padding. onTouchEvent tracks
 * finger movement and sizes the header or footer. On release it either starts a refresh or a load,
 * or it collapses the row. While mRefreshing or mLoading is set, the matching pull is ignored
 * until the caller stops it.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;

/**
 * 可下拉刷新、上拉加载更多的 ListView。
 * 在顶部下拉超过阈值后松手调用 onRefresh，直到 stopRefresh；
 * 在底部上拉超过阈值后松手调用 onLoadMore，直到 stopLoadMore 或 setPullLoadEnable。
 * 列表总有一个表头（刷新提示）；可加载时末尾有一个可点击的“查看更多”行，
 * 点它按普通列表项交给 OnItemClickListener（位置在 adapter 的项之后）。
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 拉动距离按此比例换成提示行的伸展 */
	private static final float RESISTANCE = 1.8f;

	private final TextView mHeader;
	private final TextView mFooter;
	private final int mThreshold;
	private OnRefreshListener mListener;
	private boolean mPullRefresh;
	private boolean mPullLoad;
	private boolean mRefreshing;
	private boolean mLoading;
	private float mLastY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The threshold is 50dp, which is 100px at density 2; a pull past it starts the action on
		// release.
		mThreshold = (int) (50 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		// This runs before addHeaderView so the header already has AbsListView.LayoutParams, which
		// onTouchEvent reads.
		setHeaderHeight(0);
		addHeaderView(mHeader, null, false);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setMinHeight(mThreshold);
		mFooter.setText(R.string.widget_load_more);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefresh = enable;
		if (!enable) {
			stopRefresh();
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mLoading = false;
		setFooterPull(0);
		// The count check keeps the footer from being added twice.
		if (enable && getFooterViewsCount() == 0) {
			addFooterView(mFooter);
		} else if (!enable) {
			removeFooterView(mFooter);
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		setFooterPull(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mLastY < 0) {
				mLastY = ev.getRawY();
			}
			// For example, a finger move of 180px gives 100px of stretch.
			float dy = (ev.getRawY() - mLastY) / RESISTANCE;
			mLastY = ev.getRawY();
			int header = mHeader.getLayoutParams().height;
			// The header takes the move when the list is at the top and the header is already open
			// or being pulled down. Returning true keeps the list from scrolling in the meantime.
			if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (header > 0 || dy > 0)) {
				setHeaderHeight((int) Math.max(0, header + dy));
				return true;
			}
			int footer = mFooter.getPaddingBottom();
			if (mPullLoad && !mLoading && getLastVisiblePosition() == getCount() - 1
					&& (footer > 0 || dy < 0)) {
				// dy is negative when moving up, so subtracting it grows the padding. setSelection
				// keeps the growing footer in view.
				setFooterPull((int) Math.max(0, footer - dy));
				setSelection(getCount() - 1);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mPullRefresh && !mRefreshing && mHeader.getLayoutParams().height > 0) {
				if (mHeader.getLayoutParams().height > mThreshold) {
					// mRefreshing is set before the resize, so the header shows the refreshing
					// text and stays open at the threshold height.
					mRefreshing = true;
					setHeaderHeight(mThreshold);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			if (mPullLoad && !mLoading && mFooter.getPaddingBottom() > 0) {
				if (mFooter.getPaddingBottom() > mThreshold) {
					// mLoading is set first, so the reset footer shows the loading text.
					mLoading = true;
					setFooterPull(0);
					if (mListener != null) {
						mListener.onLoadMore();
					}
				} else {
					setFooterPull(0);
				}
			}
			break;
		default:
			// Other actions, such as the down event, set the starting point for the next move.
			mLastY = ev.getRawY();
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** 只改高度：换掉列表给表头的 LayoutParams 会丢掉它的 viewType，表头就会被当成普通行回收给 adapter */
	private void setHeaderHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeader.getLayoutParams();
		if (lp == null) {
			lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		}
		lp.height = height;
		mHeader.setLayoutParams(lp);
		mHeader.setText(mRefreshing ? R.string.widget_refreshing
				: height > mThreshold ? R.string.widget_release_to_refresh : R.string.widget_pull_to_refresh);
	}

	/**
	 * 上拉时用底部留白把“查看更多”行撑高。
	 */
	private void setFooterPull(int pull) {
		mFooter.setPadding(0, 0, 0, pull);
		mFooter.setText(mLoading ? R.string.widget_loading
				: pull > mThreshold ? R.string.widget_release_to_load : R.string.widget_load_more);
	}
}

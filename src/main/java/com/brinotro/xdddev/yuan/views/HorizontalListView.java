/*
 * Shows items in a horizontal AdapterView that keeps child views only for the items on screen. The
 * scroll position is the pair mFirstPos and mFirstLeft. Touches go through the GestureDetector
 * either to scrollByDx or to a fling driven by a Scroller, and each change ends in fill, which
 * adds, recycles and lays out the children. Removed views go into per-view-type queues in
 * mRecycled and are handed back to getView as convertView; a data change clears them all.
 */
package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * 横向排列、可滑动的列表。只创建可见的项，移出的项回收给 Adapter 复用。
 * 滚动状态通过 AbsListView.OnScrollListener 报告（view 参数为 null）。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/** 手指已抬起 */
	public boolean isUp = true;

	private ListAdapter mAdapter;
	private int mFirstPos;
	/** 第一个可见项左边相对本控件的位置，<= 0 */
	private int mFirstLeft;
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private AbsListView.OnScrollListener mScrollListener;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private final SparseArray<LinkedList<View>> mRecycled = new SparseArray<LinkedList<View>>();

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Both the children and the recycled views are dropped, so every item view is built
			// again by getView at the next layout.
			recycleAll();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mFirstPos = 0;
			mFirstLeft = 0;
			onChanged();
		}
	};

	private int mFlingX;
	private final Runnable mFling = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				// The Scroller starts at 0, so each frame applies only the distance moved since
				// the previous frame.
				scrollByDx(x - mFlingX);
				mFlingX = x;
				postOnAnimation(this);
			} else {
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any fling at once. Returning true keeps the detector receiving the
				// rest of the gesture.
				mScroller.forceFinished(true);
				removeCallbacks(mFling);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				// dx is the distance since the last event and is positive when the finger moves
				// left. A 10px drag to the left lowers mFirstLeft by 10 and moves the content
				// left.
				scrollByDx((int) dx);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mFlingX = 0;
				// The velocity is negated so that a leftward fling, which has a negative vx,
				// scrolls the same way as a leftward drag.
				mScroller.fling(0, 0, (int) -vx, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
				postOnAnimation(mFling);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Children sit in adapter order starting at mFirstPos, so child i is item
						// mFirstPos + i.
						int pos = mFirstPos + i;
						performItemClick(child, pos, mAdapter.getItemId(pos));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		// Resets to position 0 and rebuilds the children for the new adapter.
		mObserver.onInvalidated();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		mFirstPos = position;
		mFirstLeft = 0;
		mObserver.onChanged();
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPos;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		isUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		// Children get the event first. The detector then sees every event, including events a
		// child has consumed.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		// A fling started on this ACTION_UP has already set FLING, so only a plain drag returns to
		// IDLE here.
		if (isUp && mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		return handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// 高度变了，子项要重新测量
			recycleAll();
		}
		fill();
	}

	private void scrollByDx(int dx) {
		mFirstLeft -= dx;
		fill();
	}

	/**
	 * 按 mFirstPos/mFirstLeft 补齐、回收并摆放子项；两端不许拉出空白。
	 */
	private void fill() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			recycleAll();
			return;
		}
		// The data has shrunk below the current position, so the view jumps to the last item and
		// rebuilds.
		if (mFirstPos >= count) {
			recycleAll();
			mFirstPos = count - 1;
		}
		int width = getWidth();
		for (int pass = 0; pass < 2; pass++) {
			// Drops children that lie wholly past the left edge but keeps at least one. recycle
			// runs before mFirstPos++ because it reads the item type by position.
			while (getChildCount() > 1 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
				mFirstLeft += getChildAt(0).getMeasuredWidth();
				recycle(0);
				mFirstPos++;
			}
			// Fills a gap on the left with earlier items, each inserted at index 0.
			while (mFirstLeft > 0 && mFirstPos > 0) {
				mFirstPos--;
				mFirstLeft -= obtain(mFirstPos, 0).getMeasuredWidth();
			}
			if (mFirstPos == 0 && mFirstLeft > 0) {
				mFirstLeft = 0;
			}
			int x = mFirstLeft;
			int n = 0;
			// Reuses the existing children in order and appends new ones until the width is
			// covered or the items run out.
			while (x < width && mFirstPos + n < count) {
				View child = n < getChildCount() ? getChildAt(n) : obtain(mFirstPos + n, -1);
				x += child.getMeasuredWidth();
				n++;
			}
			while (getChildCount() > n) {
				recycle(n);
			}
			// For example, with width 300, three items of 80 and mFirstLeft -50, x reaches 190.
			// mFirstLeft then becomes 60, and the second pass clamps it to 0.
			if (mFirstPos + n < count || x >= width || (mFirstPos == 0 && mFirstLeft == 0)) {
				break;
			}
			// 已到最后一项且右侧留空：整体右移贴齐右边
			mFirstLeft += width - x;
		}
		int x = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
		if (mScrollListener != null) {
			mScrollListener.onScroll(null, mFirstPos, getChildCount(), count);
		}
	}

	private View obtain(int position, int index) {
		LinkedList<View> bin = mRecycled.get(mAdapter.getItemViewType(position));
		View child = mAdapter.getView(position, bin == null ? null : bin.poll(), this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// Passing true to addViewInLayout avoids requesting another layout while fill runs inside
		// one.
		addViewInLayout(child, index, lp, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// A positive lp.width is measured exactly; WRAP_CONTENT or MATCH_PARENT is measured
		// unbounded, and the height always matches the content area.
		child.measure(lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return child;
	}

	private void recycle(int index) {
		// The type is read from the item at mFirstPos + index, so mFirstPos must still match the
		// child being removed.
		int type = mAdapter.getItemViewType(mFirstPos + index);
		LinkedList<View> bin = mRecycled.get(type);
		if (bin == null) {
			bin = new LinkedList<View>();
			mRecycled.put(type, bin);
		}
		bin.add(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	private void recycleAll() {
		removeAllViewsInLayout();
		mRecycled.clear();
	}

	private void setScrollState(int state) {
		if (mScrollState != state) {
			mScrollState = state;
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(null, state);
			}
		}
	}
}

/*
 * Drives two custom views inside a Robolectric activity. TitleActionBar must report right clicks
 * to its listener only while the right button is clickable. PullToRefreshListView must call
 * onLoadMore once per pull-up, and not again until stopLoadMore ends the load.
 */
package com.brinotro.xdddev.yuan.views;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.brinotro.xdddev.yuan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {

	@Test
	public void titleBarReportsLeftAndRightOnlyWhileClickable() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TitleActionBar bar = new TitleActionBar(activity, null);
		final List<TitleActionBar.TitleButton> clicks = new ArrayList<TitleActionBar.TitleButton>();
		bar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
				clicks.add(clicked);
			}
		});
		// This is set before setTitleActionBar. The first right click below is not reported, so
		// the setup call keeps the button off.
		bar.setRightButtonClickable(false);
		bar.setTitleActionBar(1, "Back", 0, "Title", "Done");
		bar.findViewById(R.id.common_title_right_clickable).performClick();
		bar.findViewById(R.id.widget_title_left).performClick();
		bar.setRightButtonClickable(true);
		bar.findViewById(R.id.common_title_right_clickable).performClick();
		assertEquals(Arrays.asList(TitleActionBar.TitleButton.LEFT, TitleActionBar.TitleButton.RIGHT), clicks);
	}

	@Test
	public void pullingUpAtTheEndLoadsMoreOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView list = new PullToRefreshListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				Arrays.asList("a", "b", "c")));
		list.setPullRefreshEnable(false);
		list.setPullLoadEnable(true);
		// calls[0] counts onRefresh and calls[1] counts onLoadMore. An array lets the anonymous
		// listener change them.
		final int[] calls = new int[2];
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				calls[0]++;
			}

			@Override
			public void onLoadMore() {
				calls[1]++;
			}
		});
		// Attaching the list and idling the main looper lays it out before the touch events
		// arrive.
		activity.setContentView(list);
		ShadowLooper.idleMainLooper();

		// Each round presses at y=400, moves up in 20-pixel steps to y=0 (20 moves), then lifts.
		for (int round = 0; round < 2; round++) {
			long t = SystemClock.uptimeMillis();
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
			for (int y = 380; y >= 0; y -= 20) {
				list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
			}
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 0, 0));
		}
		// 第二次上拉时还在加载，不再触发
		assertEquals(0, calls[0]);
		assertEquals(1, calls[1]);

		// Ending the load lets the next pull start another one.
		list.stopLoadMore();
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		// A single 400-pixel move is enough for a pull.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 0, 0));
		assertEquals(2, calls[1]);
	}
}

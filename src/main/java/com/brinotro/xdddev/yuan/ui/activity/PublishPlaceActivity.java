/*
 * Lets the user pick a nearby place. A background SearchTask gets a position from
 * AppLocationManager, then queries PointsOfInterestProtocol, and on success the place names fill a
 * simple list. Tapping row i returns mPlaces.get(i) in the Object extra with RESULT_OK. Code 20001
 * from the task shows the empty text instead of an error.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.PointsOfInterest;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.PointsOfInterestProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.AppLocationManager;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择所在位置：定位后列出附近的地点，选中的地点作为结果（K.Object 为 PointsOfInterest）返回。
 */
public class PublishPlaceActivity extends BaseActivity {

	/**
	 * Kept parallel to the adapter, because names are added in the same order, so a list position
	 * indexes this list directly.
	 */
	private final List<PointsOfInterest> mPlaces = new ArrayList<PointsOfInterest>();
	private TextView mEmptyText;
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_place_activity);
		if (mInitViewFail) {
			return;
		}
		TitleActionBar title = (TitleActionBar) findViewById(R.id.publish_place_title);
		title.setTitleActionBar(3, preTitle, preTitlePicId, getString(R.string.publish_set_location), null);
		title.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
				if (clicked == TitleActionBar.TitleButton.LEFT) {
					// The left button acts like Back.
					onBackPressed();
				}
			}
		});
		mEmptyText = (TextView) findViewById(R.id.publish_place_empty_text);
		ListView list = (ListView) findViewById(R.id.publish_place_list);
		mAdapter = new ArrayAdapter<String>(this, R.layout.publish_place_item);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("com.brinotro.xdddev.yuan.Object", mPlaces.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		final SearchTask task = new SearchTask();
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException e) {
				closeProgressBar();
				if (code == 0) {
					// task.places is read only after the task succeeded.
					mPlaces.addAll(task.places);
					for (PointsOfInterest p : mPlaces) {
						mAdapter.add(p.name);
					}
					// The empty text also shows when the search succeeded but found no places.
					mEmptyText.setVisibility(mPlaces.isEmpty() ? View.VISIBLE : View.GONE);
				} else if (code == 20001) {
					mEmptyText.setVisibility(View.VISIBLE);
				} else {
					onException(code, e, -1);
				}
			}
		});
		startProgressBar(R.string.common_processing, thread);
		registerThread(thread);
	}

	/** 定位，再取附近的地点；定位失败为 20001 */
	private static class SearchTask extends AbstractTask {
		List<PointsOfInterest> places;

		@Override
		public void execute() throws Exception {
			// An array lets the anonymous listener write into a final local, and null entries mean
			// no position arrived.
			final Float[] position = new Float[2];
			AppLocationManager.getInstance().doPositioning(new AppLocationManager.PositioningResultListener() {
				@Override
				public void onComplete(Float latitude, Float longitude, String city) {
					position[0] = latitude;
					position[1] = longitude;
				}
			});
			checkCancel();
			// If the listener has not filled in both values by this point, the task fails with
			// 20001.
			if (position[0] == null || position[1] == null) {
				throw new XddException(20001, "No location");
			}
			PointsOfInterestProtocol p = new PointsOfInterestProtocol(position[0], position[1]);
			p.execute();
			// Kept in a field for the completion callback to read.
			places = p.getPlaces();
		}
	}
}

/*
 * Builds a seven-column grid of emotion icons from EmotionManager and adds it, hidden, below the
 * edit area in the given container. Tapping an icon passes its emotion code and icon to the
 * activity's setExpression. show, hidden and getVisibility switch the grid on and off and report
 * its state.
 */
package com.brinotro.xdddev.yuan.publish_expression;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑框下方的表情面板：点一个表情，由 Publish.setExpression 插入它的表情码。
 */
public class PublishExpression {

	private final GridView mGrid;

	/**
	 * @param activity 实现 Publish 的页面
	 * @param container 放面板的布局，面板在编辑区（ll_publish_edit）下方
	 * @param type PublishActivity.TYPE_NOTE 或 TYPE_COMMENT
	 */
	public <T extends Activity & Publish> PublishExpression(final T activity, RelativeLayout container, int type) {
		// The keys are copied into a list once, so a grid position maps back to its code; the
		// adapter rows below are built in the same order.
		final List<String> codes = new ArrayList<String>(EmotionManager.getEmotions().keySet());
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (String code : codes) {
			Map<String, Object> item = new HashMap<String, Object>();
			// The icon is stored under "icon", which the adapter binds to publish_expression_icon
			// in each item.
			item.put("icon", EmotionManager.getEmotions().get(code));
			data.add(item);
		}
		mGrid = new GridView(activity);
		mGrid.setNumColumns(7);
		mGrid.setAdapter(new SimpleAdapter(activity, data, R.layout.publish_expression_item,
				new String[]{"icon"}, new int[]{R.id.publish_expression_icon}));
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String code = codes.get(position);
				// expressionType is always 0 here, so the type-5 hex form never applies to this
				// panel.
				activity.setExpression(code, EmotionManager.getEmotions().get(code), 0);
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The grid is anchored under ll_publish_edit through a RelativeLayout rule, which expects
		// that view to sit in the same container.
		lp.addRule(RelativeLayout.BELOW, R.id.ll_publish_edit);
		// The grid starts hidden until show is called.
		mGrid.setVisibility(View.GONE);
		container.addView(mGrid, lp);
	}

	public int getVisibility() {
		return mGrid.getVisibility();
	}

	public void show() {
		mGrid.setVisibility(View.VISIBLE);
	}

	public void hidden() {
		mGrid.setVisibility(View.GONE);
	}
}

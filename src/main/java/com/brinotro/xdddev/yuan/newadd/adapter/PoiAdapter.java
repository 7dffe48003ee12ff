/*
 * Feeds map-shaped point-of-interest rows to a list through BaseListAdapter. getHolder supplies a
 * fresh PoiHolder, and setData swaps the backing list reference.
 */
package com.brinotro.xdddev.yuan.newadd.adapter;

import android.content.Context;

import com.brinotro.xdddev.yuan.newadd.adapter.holder.BaseListHolder;
import com.brinotro.xdddev.yuan.newadd.adapter.holder.PoiHolder;

import java.util.List;
import java.util.Map;

public class PoiAdapter extends BaseListAdapter<Map<String, Object>>{

	private PoiHolder poiHolder;

	public PoiAdapter(List<Map<String, Object>> list, Context context) {
		super(list, context);
	}


	@Override
	protected BaseListHolder<Map<String, Object>> getHolder() {
		// Each call replaces poiHolder, so the field refers only to the most recently created
		// holder.
		poiHolder = new PoiHolder(context);
		return poiHolder;
	}

	public void setData(List<Map<String, Object>> list) {
		this.list = list;
	}
}

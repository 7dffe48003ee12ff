/*
 * Builds one point-of-interest row from poi_item. It fills the row from a map that holds a PoiItem
 * under itemData and a Boolean under selected, which shows or hides the location mark.
 */
package com.brinotro.xdddev.yuan.newadd.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.brinotro.xdddev.yuan.R;

import java.util.Map;

public class PoiHolder extends BaseListHolder<Map<String, Object>> {
	private TextView poi_text;
	private TextView poi_location;
	private ImageView iv_location;
	private int defaultSelect = 0;

	public PoiHolder(Context context) {
		super(context);
	}

	@Override
	public View initHolderView() {
		// With a null parent, the root layout's params are not applied at inflation time.
		View view = inflater.inflate(R.layout.poi_item, null);
		poi_text = (TextView) view.findViewById(R.id.poi_text);
		poi_location =(TextView) view.findViewById(R.id.poi_location);
		iv_location = (ImageView) view.findViewById(R.id.iv_location);
		return view;
	}

	@Override
	public void bindData(Map<String, Object> data, int position) {
		PoiItem itemData = (PoiItem) data.get("itemData");
		// If the map has no selected entry, this gives null, which throws when unboxed in the
		// visibility check below.
		Boolean isSelected = (Boolean) data.get("selected");
		iv_location.setVisibility(isSelected ? View.VISIBLE:View.GONE);
		
		poi_text.setText(itemData.getTitle());
		poi_location.setText(itemData.getSnippet());
	}
	public void updataSelected(int position) {
		defaultSelect = position;
	}

}

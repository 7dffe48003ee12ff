/*
 * Shows local images in a grid, keeping its own copy of the image list and a set of selected ids.
 * An entry with a negative id is a camera cell, shown with its camera overlay and never marked
 * selected. The others load from originalPath and show a check mark when their id is in the
 * selected set. Each row view keeps its child views in a Holder stored as its tag.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.ImageEntry;
import com.brinotro.xdddev.yuan.system.XUtilsImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地图片网格。id 为负的是拍照格子；选中的图片（按 id）带选中标记。
 */
public class ImageAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<ImageEntry> mImages = new ArrayList<ImageEntry>();
	private final Set<Long> mSelectedIds = new HashSet<Long>();

	public ImageAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setImages(List<ImageEntry> images) {
		// Copies the list, so later changes by the caller need another setImages call.
		mImages = new ArrayList<ImageEntry>(images);
	}

	public void updateSelectedIds(List<ImageEntry> selected) {
		// Rebuilt from scratch on each call, so the list passed in is the full selection, not a
		// change to it.
		mSelectedIds.clear();
		for (ImageEntry ie : selected) {
			mSelectedIds.add(ie.id);
		}
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public ImageEntry getItem(int position) {
		// Positions past the end give null; a negative position still throws.
		return position < mImages.size() ? mImages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.image_adapter_item, parent, false);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ImageEntry ie = mImages.get(position);
		boolean camera = ie.id < 0;
		holder.camera.setVisibility(camera ? View.VISIBLE : View.GONE);
		if (camera) {
			// Clears the picture and check mark a recycled cell may still show.
			holder.picture.setImageDrawable(null);
			holder.setSelected(false);
		} else {
			XUtilsImageLoader.load(ie.originalPath, XUtilsImageLoader.Shrink.NONE, holder.picture, null,
					R.drawable.photo_default);
			holder.setSelected(mSelectedIds.contains(ie.id));
		}
		return convertView;
	}

	public static class Holder {
		final ImageView picture;
		final View camera;
		final View check;

		Holder(View v) {
			picture = (ImageView) v.findViewById(R.id.image_item_picture);
			camera = v.findViewById(R.id.image_item_camera);
			check = v.findViewById(R.id.image_item_check);
		}

		public void setSelected(boolean selected) {
			check.setVisibility(selected ? View.VISIBLE : View.GONE);
		}
	}
}

/*
 * Holds a grid of photos kept newest-first by last-modified time and draws each one as a cropped
 * thumbnail. addPhotos merges a batch by id, replacing known photos in place and inserting new
 * ones, then sorts the whole list again; deleteItems drops photos by id. The three array getters
 * walk the same list, so index i in the URL, id and creation-time lists always refers to the same
 * photo.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.entity.Photo;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 封面、头像历史或相册照片的网格，最新的在前。
 */
public class PhotoGridAdapter extends BaseAdapter {

	private final int mType;
	private final String mUserId;
	private final List<Photo> mPhotos = new ArrayList<Photo>();

	public PhotoGridAdapter(int type, String userId) {
		mType = type;
		mUserId = userId;
	}

	/** 加入照片：已有的（按 id）换成新的，再按最后修改时间排序，最新的在前 */
	public void addPhotos(List<Photo> photos, int insertAt) {
		List<Photo> added = new ArrayList<Photo>();
		for (Photo p : photos) {
			int i = indexOf(p.id);
			if (i >= 0) {
				mPhotos.set(i, p);
			} else {
				added.add(p);
			}
		}
		// An insertAt past the current size is clamped to the end. Collections.sort is stable, so
		// insertAt only decides the order among photos with equal lastModified.
		mPhotos.addAll(Math.min(insertAt, mPhotos.size()), added);
		Collections.sort(mPhotos, new Comparator<Photo>() {
			@Override
			public int compare(Photo a, Photo b) {
				// Comparing b to a gives descending order: times 5 and 9 end up as 9 then 5. Every
				// photo must carry a lastModified for this comparison.
				return b.lastModified.compareTo(a.lastModified);
			}
		});
	}

	public void deleteItems(List<String> ids) {
		if (ids != null) {
			for (String id : ids) {
				// Each id is looked up again after earlier removals, so shifted indexes do no
				// harm.
				int i = indexOf(id);
				if (i >= 0) {
					mPhotos.remove(i);
				}
			}
		}
	}

	private int indexOf(String id) {
		for (int i = 0; i < mPhotos.size(); i++) {
			if (mPhotos.get(i).id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	public ArrayList<String> getUrlArray() {
		ArrayList<String> list = new ArrayList<String>();
		for (Photo p : mPhotos) {
			list.add(p.url);
		}
		return list;
	}

	public ArrayList<String> getIdsArray() {
		ArrayList<String> list = new ArrayList<String>();
		for (Photo p : mPhotos) {
			list.add(p.id);
		}
		return list;
	}

	public ArrayList<String> getCreateAtArray() {
		ArrayList<String> list = new ArrayList<String>();
		for (Photo p : mPhotos) {
			// A photo with no creation time is reported as "0".
			list.add(String.valueOf(p.createAt == null ? 0 : p.createAt.getTimeInMillis()));
		}
		return list;
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return position < mPhotos.size() ? mPhotos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the grid only handing back views this adapter made, which are all
		// ImageViews.
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(XddApp.context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Each cell fills the column width and is a fixed 110 dp high, converted to pixels for
			// the device.
			iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewUtils.dipToPx(XddApp.context, 110)));
		}
		ImageLoader.load(DownloadedImageManager.getInstance(), mPhotos.get(position).url,
				ImageProtocol.Shrink.THUMBNAIL, iv, XddApp.context);
		return iv;
	}
}

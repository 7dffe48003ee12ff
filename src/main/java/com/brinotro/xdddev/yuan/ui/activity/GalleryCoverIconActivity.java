/*
 * Pages through cover or avatar photos and, when the current user may edit the owner's photos,
 * lets them set the shown photo as current or delete it. mUrls and mIds are parallel lists indexed
 * by pager position. Set-current finishes at once with the set-photo result type. Each delete
 * removes the pair from both lists, adds the id to mDeleted and rebuilds the pages. On leaving,
 * onBackPressed returns the deleted ids, or a cancelled result if none were deleted.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AlbumProtocol;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;

/**
 * 逐张查看封面/头像历史：可把当前这张设为封面/头像（返回 Type 2），或删除（返回时 Type 1 带被删的 id）。
 */
public class GalleryCoverIconActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	/**
	 * Image urls, one per page, removed in step with mIds after each delete.
	 */
	private ArrayList<String> mUrls;
	private ArrayList<String> mIds;
	/**
	 * Ids deleted during this visit. It is returned together with TYPE_DELETE_PHOTO so the caller
	 * can drop them.
	 */
	private final ArrayList<String> mDeleted = new ArrayList<String>();
	private ViewPager mPager;
	private TitleActionBar mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_cover_icon_activity);
		if (mInitViewFail) return;
		Intent intent = getIntent();
		mUrls = intent.getStringArrayListExtra("photos");
		mIds = intent.getStringArrayListExtra("photoIds");
		// An id list is required alongside the urls, and at least one photo, or there is nothing
		// to show.
		if (mUrls == null || mIds == null || mUrls.isEmpty()) {
			finish();
			return;
		}
		int type = intent.getIntExtra("com.brinotro.xdddev.yuan.Type", 0);
		String owner = intent.getStringExtra("com.brinotro.xdd.medal_grid.student_id");

		mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
		mTitleBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, 0, null, 0);
		mTitleBar.setTitleActionBarListener(this);

		// 只有自己或负责的用户的照片可以设为当前或删除；相册照片不能设为当前
		Profile profile = ProfileDao.getCurrent();
		// Editable only for the user's own photos or photos of a user they are in charge of. A
		// missing profile or owner disables both actions.
		boolean editable = profile != null && owner != null && (owner.equals(profile.id) || profile.isChargeOf(owner));
		View setCurrent = findViewById(R.id.gallery_set_current);
		View delete = findViewById(R.id.gallery_delete);
		// A type of 0 hides set-current even when editable; delete depends only on ownership.
		setCurrent.setVisibility(editable && type != 0 ? View.VISIBLE : View.GONE);
		delete.setVisibility(editable ? View.VISIBLE : View.GONE);
		setCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listeners read mPager only when clicked, which happens after it is assigned
				// further down.
				run(AlbumProtocol.getSetCurrentProtocol(mIds.get(mPager.getCurrentItem())), false);
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				run(AlbumProtocol.getDeleteProtocol(mIds.get(mPager.getCurrentItem())), true);
			}
		});

		mPager = (ViewPager) findViewById(R.id.gallery_pager);
		mPager.setAdapter(new PhotoPagerAdapter());
		mPager.setCurrentItem(intent.getIntExtra("index", 0));
	}

	private void run(AlbumProtocol pro, final boolean delete) {
		// The position is captured before the request, so the delete applies to the photo that was
		// shown when it started even if the user swipes meanwhile.
		final int position = mPager.getCurrentItem();
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(pro, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException e) {
				closeProgressBar();
				if (code != 0) {
					onException(code, e, R.string.gallery_failed);
				} else if (!delete) {
					Intent data = new Intent();
					data.putExtra("com.brinotro.xdddev.yuan.Type", TYPE_SET_PHOTO);
					setResult(RESULT_OK, data);
					finish();
				} else {
					// Removes the id at that position and records it. The url at the same position
					// is removed next, keeping the two lists aligned.
					mDeleted.add(mIds.remove(position));
					mUrls.remove(position);
					if (mUrls.isEmpty()) {
						// Deleting the last photo leaves the screen through onBackPressed, which
						// returns the deleted ids.
						onBackPressed();
					} else {
						mPager.getAdapter().notifyDataSetChanged();
					}
				}
			}
		});
		registerThread(thread);
		startProgressBar(R.string.common_processing, thread);
	}

	@Override
	public void onBackPressed() {
		if (mDeleted.isEmpty()) {
			// Nothing was deleted, so the caller gets a cancelled result with no data.
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("com.brinotro.xdddev.yuan.Type", TYPE_DELETE_PHOTO);
			// Delivers every id deleted during the visit, not just the last one.
			data.putStringArrayListExtra("com.brinotro.xdddev.yuan.Object", mDeleted);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		if (clicked == TitleActionBar.TitleButton.LEFT) {
			onBackPressed();
		}
	}

	private class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new ImageView that loads the medium-size image for its url through
			// the shared download manager.
			ImageView iv = new ImageView(GalleryCoverIconActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageLoader.load(DownloadedImageManager.getInstance(), mUrls.get(position), ImageProtocol.Shrink.MEDIUM,
					iv, GalleryCoverIconActivity.this);
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// 删除后重建所有页
			return POSITION_NONE;
		}
	}
}

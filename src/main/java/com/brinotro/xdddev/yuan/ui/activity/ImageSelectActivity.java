/*
 * Lets the user pick up to nine photos from a local album grid, shows the picks in a horizontal
 * thumbnail strip, and returns them as JSON strings. onCreate loads entries passed in through the
 * intent into mPrevSelected, and grid taps add or remove entries in mCurrentSelected; the strip
 * and the confirm button label reflect both lists. onResume loads the current album, or a default
 * one, on a task thread, and the task's completion refreshes the adapter and rebuilds the strip.
 * The confirm button sends either one fresh pick or the whole list to FilterImageActivity.
 * onActivityResult handles replies from the filter, camera and album screens, and done() finishes
 * with the surviving entries.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.ImageEntry;
import com.brinotro.xdddev.yuan.entity.LocalAlbum;
import com.brinotro.xdddev.yuan.entity.LocalImage;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.system.XUtilsImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ImageAdapter;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ImageSelectActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {
	/**
	 * Keys for onSaveInstanceState; onCreate reads back only the album and the multi-photo flag,
	 * while onRestoreInstanceState reads the two selection lists.
	 */
	private static final String SAVED_BUNDLE_KEY_ALBUMS_ID = "com.brinotro.xdd.imageselect_activity.bundles.album_id";
	private static final String SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS = "com.brinotro.xdd.imageselect_activity.bundles.selected_iamges";
	private static final String SAVED_BUNDLE_KEY_EDIT_IAMGEIDS = "com.brinotro.xdd.imageselect_activity.bundles.edit_iamges";
	private static final String SAVED_BUNDLE_KEY_MORE_PHOTO = "com.brinotro.xdd.imageselect_activity.bundles.more_photo";
	/**
	 * Cap on the combined size of mPrevSelected and mCurrentSelected, enforced by
	 * checkSelectedCount before each new pick.
	 */
	public static final int MAX_SELECT_COUNT = 9;

	private LayoutInflater mInflater;
	private TitleActionBar mTitleBar;
	private ImageAdapter mAdapter;
	private Button mButton;
	private SelectedImageContainer mSelectedImageContainer;
	private LocalAlbum mCurrentAlbum;
	/**
	 * Picks made on this screen by grid taps, the camera or a filter reply; mPrevSelected holds
	 * entries passed in through the intent, which count toward the cap and are always listed
	 * first.
	 */
	private List<ImageEntry> mCurrentSelected = new ArrayList<ImageEntry>();
	private List<ImageEntry> mPrevSelected = new ArrayList<ImageEntry>();
	/**
	 * Filled by LoadDataTask on the task thread and handed to the adapter in the completion; index
	 * 0 is the camera placeholder.
	 */
	private List<ImageEntry> mImages = new ArrayList<ImageEntry>();
	private Random random;
	/**
	 * Records which branch the confirm button took, so that a request 25 reply is read as one path
	 * or as a list; it is kept across instance state.
	 */
	boolean isMorePhoto = false;
	/**
	 * Reused buffer of JSON strings, cleared before each build in the confirm handler and in
	 * done().
	 */
	ArrayList<String> ids = new ArrayList<String>();

	@Override
	public void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		setContentView(R.layout.image_select_activity);
		random = new Random();

		// The selection lists are not read here; onRestoreInstanceState, which Android calls after
		// onCreate, restores them.
		isMorePhoto = saveBundle != null
				&& saveBundle.getBoolean(SAVED_BUNDLE_KEY_MORE_PHOTO, false);
		// Each string is an ImageEntry in JSON form.
		List<String> sIds = getIntent().getStringArrayListExtra(
				"com.brinotro.xdd.filter_image_list");
		if (sIds != null && sIds.size() > 0) {
			mPrevSelected.clear();
			for (String id : sIds) {
				ImageEntry ie = ImageEntry.fromJson(id);
				mPrevSelected.add(ie);
			}
		}

		mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
		mTitleBar.setTitleActionBarListener(this);
		mTitleBar.setTitleActionBar(1,
				getResources().getString(R.string.common_back),
				0, getResources().getString(
						R.string.select_photo), getResources().getString(
						R.string.select_albums));

		mInflater = LayoutInflater.from(this);
		// Must come after setContentView, because its constructor looks up the scroll view and the
		// strip container.
		mSelectedImageContainer = new SelectedImageContainer();

		mButton = (Button) findViewById(R.id.btn_sure);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the case of no passed-in entries plus exactly one new pick sends a single
				// path; for example 0 + 1 goes as a path, while 2 + 0 or 0 + 0 goes as a list of 2
				// or 0 strings.
				if (mPrevSelected.size() == 0 && mCurrentSelected.size() == 1) {
					isMorePhoto = false;
					startFilterImageActivity(mCurrentSelected.get(0).originalPath);
				} else {
					isMorePhoto = true;
					ids.clear();
					for (ImageEntry ie : mPrevSelected) {
						ids.add(ie.toJson());
					}
					// Entries whose file is gone are left out of the list, and a media-scanner
					// broadcast is sent for their path.
					for (ImageEntry ie : mCurrentSelected) {
						File file = new File(ie.originalPath);
						if (!file.exists()) {
							// Ask the media scanner to refresh the missing file
							Uri localUri = Uri.fromFile(new File(
									ie.originalPath));
							Intent localIntent = new Intent(
									"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
									localUri);
							sendBroadcast(localIntent);
							continue;
						}
						ids.add(ie.toJson());
					}
					Intent filterIntent = new Intent(ImageSelectActivity.this,
							FilterImageActivity.class);
					filterIntent.putStringArrayListExtra(
							"com.brinotro.xdd.filter_image_list", ids);
					filterIntent.putExtra("com.brinotro.xdddev.yuan.Int", 0);
					filterIntent.putExtra("shuiyin", true);
					// Request code 25 is matched in onActivityResult, where isMorePhoto = true
					// makes the reply be read as a list.
					startActivityForResult(filterIntent, 25);
				}
			}
		});

		mAdapter = new ImageAdapter(this);
		mAdapter.updateSelectedIds(mCurrentSelected);
		GridView gridView = (GridView) findViewById(R.id.gv_camera_albums);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				ImageEntry selectImageEntry = mAdapter.getItem(pos);
				if (selectImageEntry != null) {
					// Only real images have an id of 0 or more; the placeholder added by
					// LoadDataTask has id -1.
					if (selectImageEntry.id >= 0) {
						boolean delete = false;
						ImageEntry delIe = null;
						// Matches by id rather than by object, so a tapped grid entry finds a
						// selected entry that was rebuilt from JSON.
						for (ImageEntry ie : mCurrentSelected) {
							if (ie.id == selectImageEntry.id) {
								delete = true;
								delIe = ie;
								break;
							}
						}
						if (delete) {
							mCurrentSelected.remove(delIe);
							mSelectedImageContainer.removeImageEntry(delIe);
						} else {
							// The cap is checked only when adding, so an entry can still be
							// deselected at the limit.
							if (checkSelectedCount())
								return;
							mCurrentSelected.add(selectImageEntry);
							mSelectedImageContainer.addImageEntry(
									selectImageEntry, true);
						}
						mAdapter.updateSelectedIds(new ArrayList<ImageEntry>(
								mCurrentSelected));
						// Updates just the tapped cell through its holder when it has one;
						// otherwise the whole grid is redrawn.
						ImageAdapter.Holder holder = (ImageAdapter.Holder) view.getTag();
						if (holder != null) {
							holder.setSelected(!delete);
						} else
							mAdapter.notifyDataSetChanged();
					} else if (!checkSelectedCount()) {
						// The entry with a negative id is the camera item
						startCameraActivity();
					}
				}
			}
		});

		// Passes scroll events to the image loader's task handler so it can pause bitmap loading
		// while the grid moves, according to the two flags.
		gridView.setOnScrollListener(new PauseOnScrollListener(XUtilsImageLoader.getBitmapTaskHandler(), false, true));

		// Restoring the album before onResume makes loadPhotos reopen the same album instead of
		// the default.
		if (saveBundle != null) {
			if (mCurrentAlbum == null) {
				mCurrentAlbum = (LocalAlbum) saveBundle
						.getSerializable(SAVED_BUNDLE_KEY_ALBUMS_ID);
			}
		}
	}

	/**
	 * Returns true and shows a toast when the combined count is already at or over the cap; for
	 * example 3 previous plus 6 current equals 9, which blocks both a tenth grid pick and the
	 * camera.
	 */
	private boolean checkSelectedCount() {
		boolean tooMany = false;
		if (mCurrentSelected.size() + mPrevSelected.size() >= MAX_SELECT_COUNT) {
			activityToast.show(R.string.select_image_more_9,
					Toast.LENGTH_SHORT);
			tooMany = true;
		}
		return tooMany;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loadPhotos runs on every resume, so after an album is chosen (request 31) the grid
		// reloads with that album.
		if (mCurrentAlbum == null) {
			mCurrentAlbum = LocalAlbum.getDefaultAlbum(this);
		}
		if (mCurrentAlbum != null) {
			loadPhotos();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putSerializable(SAVED_BUNDLE_KEY_ALBUMS_ID, mCurrentAlbum);
			outState.putBoolean(SAVED_BUNDLE_KEY_MORE_PHOTO, isMorePhoto);
			ArrayList<String> ids = new ArrayList<String>();
			// A list is stored only when it is non-empty, so onRestoreInstanceState gets null for
			// an empty list and leaves it empty.
			if (mCurrentSelected != null && mCurrentSelected.size() > 0) {
				for (ImageEntry ie : mCurrentSelected) {
					ids.add(ie.toJson());
				}
				outState.putStringArrayList(
						SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS,
						new ArrayList<String>(ids));
			}
			// Clearing the buffer does not affect the stored list, because a copy was put into the
			// bundle.
			ids.clear();
			if (mPrevSelected != null && mPrevSelected.size() > 0) {
				for (ImageEntry ie : mPrevSelected) {
					ids.add(ie.toJson());
				}
				outState.putStringArrayList(
						SAVED_BUNDLE_KEY_EDIT_IAMGEIDS,
						new ArrayList<String>(ids));
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Clearing first means the saved lists replace the entries that onCreate read from the
			// intent instead of being added to them.
			mCurrentSelected.clear();
			mPrevSelected.clear();
			mCurrentAlbum = (LocalAlbum) savedInstanceState
					.getSerializable(SAVED_BUNDLE_KEY_ALBUMS_ID);
			List<String> sIds = savedInstanceState
					.getStringArrayList(SAVED_BUNDLE_KEY_SELECTED_IAMGEIDS);
			if (sIds != null && sIds.size() > 0) {
				for (String id : sIds) {
					ImageEntry ie = ImageEntry.fromJson(id);
					mCurrentSelected.add(ie);
				}
			}
			sIds = savedInstanceState
					.getStringArrayList(SAVED_BUNDLE_KEY_EDIT_IAMGEIDS);
			if (sIds != null && sIds.size() > 0) {
				for (String id : sIds) {
					ImageEntry ie = ImageEntry.fromJson(id);
					mPrevSelected.add(ie);
				}
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replies other than RESULT_OK are ignored, and the selection stays as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 31: // album chosen
				if (data != null) {
					// Only the album is swapped here; onResume runs after this callback and
					// reloads the grid for it.
					mCurrentAlbum = (LocalAlbum) data
							.getSerializableExtra("com.brinotro.xdddev.yuan.Object");
				}
				break;
			case 21: // picture taken with the camera
				if (data != null) {
					String path = data.getStringExtra("com.brinotro.xdddev.yuan.String");
					int type = data.getIntExtra("com.brinotro.xdddev.yuan.Type", -1);
					// Type 40 is the value startCameraActivity sends; the path extra is an
					// ImageEntry in JSON form, which is appended before the screen finishes at
					// once.
					if (path != null && path.length() > 0
							&& type == 40) {
						ImageEntry ie = ImageEntry.fromJson(path);
						mCurrentSelected.add(ie);
						done();
					}
				}
				break;
			case 25: // images returned from the filter screen
				// Single-photo reply: the returned entry replaces the whole current selection.
				if (!isMorePhoto) {
					String path = data.getStringExtra("com.brinotro.xdddev.yuan.String");
					if (path != null && path.length() > 0) {
						ImageEntry ie = ImageEntry.fromJson(path);
						mCurrentSelected.clear();
						mCurrentSelected.add(ie);
						isMorePhoto = false;
						done();
					}
					break;
				} else {
					// Multi-photo reply: both lists are cleared and the returned list becomes the
					// whole selection, so passed-in entries come back only if the filter returns
					// them.
					ArrayList<String> filterImageResult = data
							.getStringArrayListExtra("com.brinotro.xdd.filter_image_list");
					mCurrentSelected.clear();
					mPrevSelected.clear();
					mCurrentSelected.addAll(ImageEntry
							.parseFilterStringList(filterImageResult));
					ids.clear();
					done();
				}
				break;
			default:
				break;
			}
		}
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Builds the result with previous entries first, then current ones whose file exists; for
	 * example 1 previous plus 2 current, one of them deleted, returns 2 strings.
	 */
	private void done() {
		Intent intent = new Intent();
		ids.clear();
		for (ImageEntry ie : mPrevSelected) {
			ids.add(ie.toJson());
		}
		for (ImageEntry ie : mCurrentSelected) {
			File file = new File(ie.originalPath);
			if (!file.exists()) {
				Uri localUri = Uri.fromFile(new File(ie.originalPath));
				Intent localIntent = new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
						localUri);
				sendBroadcast(localIntent);
				continue;
			}
			ids.add(ie.toJson());
		}
		intent.putStringArrayListExtra("com.brinotro.xdd.filter_image_list", ids);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Finishes with RESULT_CANCELED and no data.
		cancel();
	}

	private void loadPhotos() {
		// The task fills mImages off the UI thread; onComplete then gives the adapter a copy of
		// the selection and the new list, rebuilds the strip and shows the album name.
		TaskUtil.TaskThread mRunnerThread = TaskUtil.executeProtocol(new LoadDataTask(),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int code, XddException exception) {
						closeProgressBar();
						if (mCurrentSelected != null)
							mAdapter.updateSelectedIds(new ArrayList<ImageEntry>(
									mCurrentSelected));
						mAdapter.setImages(mImages);
						mAdapter.notifyDataSetChanged();
						mSelectedImageContainer.reload();
						if (mCurrentAlbum != null) {
							mTitleBar
									.setMiddleText(getString(R.string.select_photo),
											mCurrentAlbum.name);
						}
					}
				});
		// The thread is registered with the base activity and tied to the progress bar shown while
		// it runs.
		registerThread(mRunnerThread);
		startProgressBar(R.string.processing_setting_info, mRunnerThread);
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			onBackPressed();
			break;
		case RIGHT:
			startAlbumsActivity();
			break;
		default:
			break;
		}
	}

	private void startAlbumsActivity() {
		Intent intent = new Intent(this, AlbumsListActivity.class);
		startActivityForResult(intent, 31);
	}

	private void startFilterImageActivity(String imagePath) {
		// For a missing file, only a media scan is sent and the filter is not opened; a null path
		// does nothing.
		if (imagePath != null) {
			File file = new File(imagePath);
			if (!file.exists()) {
				Uri localUri = Uri.fromFile(new File(imagePath));
				Intent localIntent = new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE",
						localUri);
				sendBroadcast(localIntent);
			} else {
				Intent filterIntent = new Intent(this,
						FilterImageActivity.class);
				filterIntent.putExtra("image_path", imagePath);
				filterIntent.putExtra("shuiyin",true);
				startActivityForResult(filterIntent, 25);
			}
		}
	}

	private void startCameraActivity() {
		// Uses request code 21 and sends type 40, the same value onActivityResult requires for
		// that request code.
		Intent intent = new Intent(this, ImageChooseActivity.class);
		intent.putExtra("com.brinotro.xdddev.yuan.Type", 40);
		intent.putExtra("com.brinotro.xdddev.yuan.flag", false);
		intent.putExtra("com.brinotro.xdd.imagechoose.cameraflag", 2);
		startActivityForResultWithTitle(intent,
				21, curTitle, curTitlePicId);
	}

	private void updateButtonUI() {
		// Shows the combined count of both lists, or the plain OK text when both lists are empty.
		int count = mCurrentSelected.size() + mPrevSelected.size();
		if (count > 0) {
			mButton.setText(getString(R.string.select_btn_count, count));
		} else {
			mButton.setText(R.string.common_ok);
		}
	}

	private class LoadDataTask extends AbstractTask {
		@Override
		public void execute() {
			// mCurrentAlbum is non-null here, because onResume calls loadPhotos only when an album
			// is set.
			List<LocalImage> localImages = LocalImage
					.getImagesFromAlbum(ImageSelectActivity.this,
							mCurrentAlbum.id);
			mImages.clear();
			for (LocalImage image : localImages) {
				ImageEntry ie = ImageEntry.fromLocalImage(image);
				mImages.add(ie);
			}
			// Placeholder entry for the camera item at the head of the grid
			ImageEntry ie = new ImageEntry();
			ie.id = -1;
			ie.originalPath = null;
			// Inserted at index 0 after the loop, so the camera item always comes first whatever
			// the album's size.
			mImages.add(0, ie);
		}
	}

	// Strip of selected thumbnails shown in the horizontal scroll view
	private class SelectedImageContainer {
		private HorizontalScrollView mScrollView;
		private LinearLayout mContainer;
		/**
		 * Maps an entry id to its thumbnail view, so removing or re-adding an entry finds the same
		 * view; entries with equal ids share one view.
		 */
		private Map<Long, View> mViewMap;

		public SelectedImageContainer() {
			mViewMap = new HashMap<Long, View>();
			mScrollView = (HorizontalScrollView) findViewById(R.id.hsv_parent);
			mContainer = (LinearLayout) findViewById(R.id.ll_container);
		}

		/**
		 * After reload's removeAllViews the cached views have no parent, so they are added again
		 * directly.
		 */
		public void addImageEntry(ImageEntry ie, boolean removable,
				boolean scrollImmediately) {
			View v = mViewMap.get(ie.id);
			if (v == null) {// 第一次创建新增的entry
				v = getViewForHSV(ie, removable);
				mViewMap.put(ie.id, v);
			} else {// v将加入到mContainer中，先从旧mParent中移除
				ViewGroup parent = null;
				if (v.getParent() instanceof ViewGroup) {
					parent = (ViewGroup) v.getParent();
				}
				if (parent != null) {
					parent.removeView(v);
				}
			}
			mContainer.addView(v);
			if (scrollImmediately)
				mScrollView.fullScroll(View.FOCUS_RIGHT);
			updateButtonUI();
		}

		public void addImageEntry(ImageEntry ie, boolean scrollImmediately) {
			addImageEntry(ie, true, scrollImmediately);
		}

		/**
		 * For an unknown id, only the button label is refreshed.
		 */
		public void removeImageEntry(ImageEntry ie) {
			View v = mViewMap.get(ie.id);
			if (v != null) {
				mContainer.removeView(v);
				mViewMap.remove(ie.id);
			}
			updateButtonUI();
		}

		/**
		 * Rebuilds the strip with previous entries first and then current ones, and scrolls to the
		 * end; it runs after each album load.
		 */
		private void reload() {
			mContainer.removeAllViews();
			loadImagesForHSV(mPrevSelected, true);
			loadImagesForHSV(mCurrentSelected, true);
			mScrollView.fullScroll(View.FOCUS_RIGHT);
			updateButtonUI();
		}

		private void loadImagesForHSV(List<ImageEntry> images, boolean removable) {
			for (ImageEntry ie : images) {
				addImageEntry(ie, removable, false);
			}
		}

		/**
		 * The view's tag is the entry it was first built for, and a tap on a removable thumbnail
		 * removes that entry.
		 */
		private View getViewForHSV(final ImageEntry ie, boolean removable) {
			View view = mInflater.inflate(R.layout.selected_image_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_item);
			XUtilsImageLoader.load(ie.actualPath, XUtilsImageLoader.Shrink.NONE, imageView, null,
			        R.drawable.photo_default);
			view.setTag(ie);
			if (removable) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImageEntry ie = (ImageEntry) v.getTag();
						// The adapter is refreshed only when the entry was a current pick, because
						// only mCurrentSelected is given to the grid as its selection.
						if (!mPrevSelected.remove(ie)) {// 此处用delete标记也可
							mCurrentSelected.remove(ie);
							// Unlike the other calls, this one passes the live list rather than a
							// copy.
							mAdapter.updateSelectedIds(mCurrentSelected);
							mAdapter.notifyDataSetChanged();
						}
						mContainer.removeView(v);
						mViewMap.remove(ie.id);
						mScrollView.fullScroll(View.FOCUS_RIGHT);
						updateButtonUI();
					}
				});
			}
			return view;
		}
	}

}

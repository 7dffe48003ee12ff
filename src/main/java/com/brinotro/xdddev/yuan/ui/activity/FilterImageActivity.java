/*
 * Lets the user pick a colour filter for one image or a list of images, then writes filtered
 * copies as new JPEG files. mEntries and mFilters are parallel arrays; every image starts at
 * filter 0, and the radio group writes the choice into the slot for mIndex. showPicture loads a
 * small preview source for the current index, and updatePreview redraws it through apply. save
 * reloads each image at a larger size on a task thread, applies its filter and optional watermark,
 * stores the new path in the entry, and returns the entries as JSON in the same extra shape the
 * caller used.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.ImageEntry;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.ImageManager;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.BitmapUtil;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 给一张图片（image_path 或 uri）或一组图片（filter_image_list，从 Int 指定的一张开始）选滤镜，
 * shuiyin 为 true 时加水印。完成后处理后的图片写成新文件：一张时返回 String（ImageEntry 的 JSON），
 * 一组时返回 filter_image_list。点预览图换下一张。
 */
public class FilterImageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	/**
	 * Maximum decode size for the on-screen preview. Saving decodes at CropImageActivity.MAX_SIZE
	 * / 2 instead.
	 */
	private static final int PREVIEW_SIZE = 360;

	private boolean mSingle;
	private boolean mWatermark;
	private List<ImageEntry> mEntries = new ArrayList<ImageEntry>();
	/**
	 * One chosen filter per entry, by the same index as mEntries. New Java int arrays start at 0,
	 * which is the unfiltered option.
	 */
	private int[] mFilters;
	private int mIndex;
	private Bitmap mPreviewSource;
	private Bitmap mPreview;
	private ImageView mPreviewView;
	private RadioGroup mFilterGroup;
	private TitleActionBar mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_image_activity);
		if (mInitViewFail) return;
		Intent intent = getIntent();
		mWatermark = intent.getBooleanExtra("shuiyin", false);
		ArrayList<String> list = intent.getStringArrayListExtra("com.brinotro.xdd.filter_image_list");
		if (list != null) {
			mEntries = ImageEntry.parseFilterStringList(list);
			// Clamps the start index into the list. For example, with 3 entries a requested index
			// of 5 becomes 2. With an empty list the bound is -1, so the clamp yields 0 and the
			// empty check below stops before showPicture.
			mIndex = Math.max(0, Math.min(intent.getIntExtra("com.brinotro.xdddev.yuan.Int", 0), mEntries.size() - 1));
		} else {
			mSingle = true;
			ImageEntry ie = new ImageEntry();
			ie.originalPath = intent.getStringExtra("image_path");
			ie.actualPath = ie.originalPath;
			mEntries.add(ie);
		}
		// Sized after mEntries is final, so every entry has a filter slot.
		mFilters = new int[mEntries.size()];

		mTitleBar = (TitleActionBar) findViewById(R.id.title_bar);
		mTitleBar.setTitleActionBar(1, getString(R.string.common_cancel), 0, getString(R.string.filter_title),
				getString(R.string.common_done));
		mTitleBar.setTitleActionBarListener(this);

		mPreviewView = (ImageView) findViewById(R.id.filter_preview);
		mPreviewView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEntries.size() > 1) {
					// Cycles forward and wraps from the last image back to the first. A single
					// image has nothing to switch to.
					showPicture((mIndex + 1) % mEntries.size());
				}
			}
		});
		mFilterGroup = (RadioGroup) findViewById(R.id.filter_group);
		String[] names = getResources().getStringArray(R.array.filter_names);
		for (int i = 0; i < names.length; i++) {
			RadioButton rb = new RadioButton(this);
			// Ids start at 1 so that each one is positive and maps back to filter index id - 1.
			// RadioGroup reports -1 when cleared, which the listener ignores.
			rb.setId(i + 1);
			rb.setText(names[i]);
			mFilterGroup.addView(rb);
		}
		mFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Also ignored before a preview source exists, since updatePreview draws from
				// mPreviewSource.
				if (checkedId > 0 && mPreviewSource != null) {
					mFilters[mIndex] = checkedId - 1;
					updatePreview();
				}
			}
		});
		if (mEntries.isEmpty()) {
			return;
		}
		showPicture(mIndex);
	}

	private void showPicture(int index) {
		mIndex = index;
		BitmapUtil.recycleBitmap(mPreviewSource);
		mPreviewSource = load(mEntries.get(index), PREVIEW_SIZE);
		if (mPreviewSource == null) {
			activityToast.show(R.string.cannot_loading_picture, Toast.LENGTH_LONG);
			// An image that cannot be decoded ends the whole screen with a cancelled result.
			cancel();
			return;
		}
		if (!mSingle) {
			// The position counter such as (2/5) is shown only in list mode. A single image keeps
			// the plain title.
			mTitleBar.setMiddleText(getString(R.string.filter_title) + "(" + (index + 1) + "/" + mEntries.size() + ")");
		}
		// Selecting the stored filter fires the listener only when the checked button actually
		// changes. The explicit updatePreview call below covers the case where it stays the same.
		mFilterGroup.check(mFilters[index] + 1);
		updatePreview();
	}

	private void updatePreview() {
		Bitmap old = mPreview;
		// The new bitmap is set on the view before the old one is recycled, so the view never
		// holds a recycled bitmap.
		mPreview = apply(mPreviewSource, mFilters[mIndex], null);
		mPreviewView.setImageBitmap(mPreview);
		BitmapUtil.recycleBitmap(old);
	}

	/** 读入原图（原图不在时用处理过的图）；一张且没有路径时按 uri 读 */
	private Bitmap load(ImageEntry ie, int maxSize) {
		// Prefers the original file when it still exists on disk, and otherwise falls back to the
		// last processed file.
		String path = ie.originalPath != null && new File(ie.originalPath).exists() ? ie.originalPath : ie.actualPath;
		if (path == null) {
			return CropImageActivity.loadPicture(this, getIntent());
		}
		return ImageManager.decode(path, maxSize);
	}

	/** 按滤镜（0 原图、1 黑白、2 怀旧、3 鲜艳）画出新图，watermark 不为 null 时在右下角加上水印 */
	static Bitmap apply(Bitmap src, int filter, String watermark) {
		// Always draws into a new ARGB_8888 bitmap of the same size. The source is left unchanged,
		// and the caller owns and recycles both bitmaps.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		ColorMatrix m = new ColorMatrix();
		if (filter == 1 || filter == 2) {
			// Filters 1 and 2 first remove all colour. Filter 2 then scales green to 0.9 and blue
			// to 0.7, so a grey pixel of 200 becomes (200, 180, 140). Any filter value other than
			// 1, 2 or 3 keeps the identity matrix and gives a plain copy.
			m.setSaturation(0);
			if (filter == 2) {
				ColorMatrix sepia = new ColorMatrix();
				sepia.setScale(1f, 0.9f, 0.7f, 1f);
				m.postConcat(sepia);
			}
		} else if (filter == 3) {
			m.setSaturation(1.6f);
		}
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(m));
		canvas.drawBitmap(src, 0, 0, paint);
		if (watermark != null) {
			Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
			text.setColor(Color.WHITE);
			// Text size is a twentieth of the width, with a floor of 12. At a width of 360 it is
			// 18, so the right-aligned text ends 9 px from the right edge with its baseline 9 px
			// above the bottom.
			text.setTextSize(Math.max(12, src.getWidth() / 20));
			text.setShadowLayer(2, 1, 1, Color.BLACK);
			text.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(watermark, src.getWidth() - text.getTextSize() / 2, src.getHeight() - text.getTextSize() / 2, text);
		}
		return out;
	}

	private void cancel() {
		Intent data = new Intent();
		// Passes the caller's image_source back unchanged, defaulting to -1, even on cancel.
		data.putExtra("image_source", getIntent().getIntExtra("image_source", -1));
		setResult(RESULT_CANCELED, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapUtil.recycleBitmap(mPreview);
		BitmapUtil.recycleBitmap(mPreviewSource);
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		if (clicked == TitleActionBar.TitleButton.LEFT) {
			cancel();
		} else if (clicked == TitleActionBar.TitleButton.RIGHT) {
			save();
		}
	}

	/** 在后台按所选滤镜处理每张图片并写成新文件 */
	private void save() {
		// The watermark text is the app name, used only when the shuiyin extra was true.
		final String watermark = mWatermark ? getString(R.string.app_name) : null;
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
			@Override
			public void execute() throws Exception {
				for (int i = 0; i < mEntries.size(); i++) {
					// Checked before each image, so a cancel stops the loop between files and
					// never in the middle of one.
					checkCancel();
					Bitmap src = load(mEntries.get(i), CropImageActivity.MAX_SIZE / 2);
					if (src == null) {
						throw new XddException(ImageProtocol.ERROR_FAILED_TO_DECODE);
					}
					Bitmap out = apply(src, mFilters[i], watermark);
					// Each bitmap is recycled as soon as it is no longer needed, which keeps at
					// most one full-size source and one output in memory at a time.
					src.recycle();
					String path = CropImageActivity.saveJpeg(out, "filter_");
					out.recycle();
					if (path == null) {
						// A failed JPEG write is reported with the same decode-failure code as a
						// failed load.
						throw new XddException(ImageProtocol.ERROR_FAILED_TO_DECODE);
					}
					mEntries.get(i).actualPath = path;
					// 从 uri 读入的图片没有原图路径，用处理后的文件
					if (mEntries.get(i).originalPath == null) {
						mEntries.get(i).originalPath = path;
					}
				}
			}
		}, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int code, XddException e) {
				closeProgressBar();
				if (code != 0) {
					onException(code, e, R.string.cannot_loading_picture);
					return;
				}
				Intent data = new Intent();
				// The result uses the extra shape of the request: a single image returns one JSON
				// string, and a list returns a JSON list under the same key it arrived with.
				if (mSingle) {
					data.putExtra("com.brinotro.xdddev.yuan.String", mEntries.get(0).toJson());
				} else {
					ArrayList<String> list = new ArrayList<String>();
					for (ImageEntry ie : mEntries) {
						list.add(ie.toJson());
					}
					data.putStringArrayListExtra("com.brinotro.xdd.filter_image_list", list);
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});
		registerThread(thread);
		startProgressBar(R.string.filter_saving, thread);
	}
}

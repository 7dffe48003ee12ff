/*
 * Fills a grid with one ImageView per image of a note, sizing each cell at bind time. With several
 * images each cell is cellSize square; with a single image of known size the cell takes the
 * picture's proportions within maxWidth by maxHeight. Drafts load from the local path, videos show
 * the placeholder, and other images go through the downloaded-image loader, medium size when alone
 * and thumbnails otherwise. Each view handed out is remembered so cleanPhotos can drop its
 * drawable.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.system.XUtilsImageLoader;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态里的图片（或一个视频的画面）格子。多张时每格 cellSize 见方；一张时按原图比例缩在 maxWidth×maxHeight 里。
 * 草稿的图片是本地文件。
 */
public class NoteItemPhotoAdapter extends BaseAdapter {

    private final List<ImageUtil.Image> mImages;
    private final BaseActivity mContext;
    private final int mMaxWidth, mMaxHeight, mCellSize;
    private final boolean mIsVideo, mIsDraft;
    /**
     * Every distinct view returned by getView, until cleanPhotos empties it.
     */
    private final List<ImageView> mViews = new ArrayList<ImageView>();
    /** 可以删除其中图片的动态 id，null 表示不能删 */
    private String mOpNoteId;

    public NoteItemPhotoAdapter(List<ImageUtil.Image> images, BaseActivity ctx, int maxWidth, int maxHeight,
                                int cellSize, boolean isVideo, boolean isDraft, boolean hlsSupported) {
        mImages = images;
        mContext = ctx;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mCellSize = cellSize;
        mIsVideo = isVideo;
        mIsDraft = isDraft;
    }

    public void setOpNoteId(String noteId) {
        mOpNoteId = noteId;
    }

    /** 清掉各格的图片，格子不再复用 */
    public void cleanPhotos() {
        for (ImageView iv : mViews) {
            iv.setImageDrawable(null);
        }
        mViews.clear();
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public ImageUtil.Image getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView that is not an ImageView is ignored and a new view is made.
        ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        ImageUtil.Image image = mImages.get(position);
        int width = mCellSize, height = mCellSize;
        if (mImages.size() == 1 && image.picWidth > 0 && image.picHeight > 0) {
            // scale is capped at 1 below, so pictures shrink but never grow; e.g. 2000x1000 in
            // 600x600 gives scale 0.3 and a 600x300 cell, while 400x200 stays 400x200.
            float scale = Math.min((float) mMaxWidth / image.picWidth, (float) mMaxHeight / image.picHeight);
            // Adding 0.5 before the int cast rounds to the nearest pixel, and the outer min keeps
            // that rounding within the bounds.
            width = Math.min(mMaxWidth, (int) (image.picWidth * Math.min(scale, 1f) + 0.5f));
            height = Math.min(mMaxHeight, (int) (image.picHeight * Math.min(scale, 1f) + 0.5f));
        }
        iv.setLayoutParams(new AbsListView.LayoutParams(width, height));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (mIsDraft) {
            XUtilsImageLoader.load(image.url, XUtilsImageLoader.Shrink.NONE, iv, null, R.drawable.photo_default);
        } else if (mIsVideo) {
            // 视频没有画面地址，用占位图
            iv.setImageResource(R.drawable.photo_default);
        } else {
            ImageLoader.load(DownloadedImageManager.getInstance(), image.url,
                    mImages.size() == 1 ? ImageProtocol.Shrink.MEDIUM : ImageProtocol.Shrink.THUMBNAIL,
                    iv, mContext, R.drawable.photo_default);
        }
        if (!mViews.contains(iv)) {
            mViews.add(iv);
        }
        return iv;
    }
}

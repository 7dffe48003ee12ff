/*
 * Shows one image full screen with drag and pinch zoom; the image is a local path or an http URL
 * taken from the intent's string extra. Each onResume loads it again. A remote URL is looked up in
 * DownloadedImageManager and downloaded first when absent. The file is then decoded at screen size
 * in a task run through TaskUtil. onPause clears the view and recycles the bitmap, so coming back
 * always decodes again. The inner touch listener tells taps, which close the viewer through the
 * click listener, from drags and pinches, which it passes to ZoomImageView.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageManager;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.BitmapUtil;
import com.brinotro.xdddev.yuan.util.FileUtil;
import com.brinotro.xdddev.yuan.util.ViewUtils;
import com.brinotro.xdddev.yuan.views.ZoomImageView;

public class PhotoViewActivity extends BaseActivity {

    /**
     * This download error code gets a toast instead of the generic exception handling.
     */
    private static final int ERROR_FAILED_TO_DECODE = 120001;
    private static ImageManager mImageManager = DownloadedImageManager.getInstance();

    private String mImageUrl;
    /**
     * The same shrink value is used for the cache lookup and the download, so a downloaded file is
     * found on the next lookup.
     */
    private ImageProtocol.Shrink mShrink = ImageProtocol.Shrink.ORIGINAL;

    private ZoomImageView mZoomImageView;
    private ProgressBar mProgressBar;
    private Bitmap mBitmap;

    /**
     * Set on touch down and cleared by a real move or a second finger. If it is still set at touch
     * up, the listener lets the event through so the click listener closes the viewer.
     */
    private boolean needClick = false;

    @Override
    public void onCreate(final Bundle saveBundle) {
        super.onCreate(saveBundle);
        setContentView(R.layout.photoview_activity);

        if (!mInitViewFail) {
            mImageUrl = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
            // A null or empty URL closes the screen.
            if (null == mImageUrl || 0 >= mImageUrl.length()) {
                finish();
            } else {
                mZoomImageView = (ZoomImageView) findViewById(R.id.photo_view);
                mProgressBar = (ProgressBar) findViewById(R.id.photo_view_progressbar);
            }
        }
    }

    @Override
    protected void onPause() {
        mZoomImageView.setImageBitmap(null);
        BitmapUtil.recycleBitmap(mBitmap);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadBitmap();
    }

    private boolean isLocalFile(String url) {
        return !url.startsWith("http");
    }

    private void loadBitmap() {
        String path;
        if (!isLocalFile(mImageUrl)) {
            // On a cache miss the image is downloaded; on success downloadImage calls this method
            // again, and the lookup then finds the file.
            path = mImageManager.getImagePathIfExist(mImageUrl, mShrink);
            if (null == path) {
                downloadImage();
                return;
            }
        } else {
            path = mImageUrl;
        }

        loadLocalBitmap(path);
    }

    private void loadLocalBitmap(final String path) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The screen size is passed to decodeFile as its width and height bounds.
        final int width = dm.widthPixels;
        final int height = dm.heightPixels;

        TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                mBitmap = BitmapUtil.decodeFile(path, width, height);
                if (null == mBitmap) {
                    // A failed decode is turned into error 100000 so the completion reports it.
                    throw new XddException(100000);
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(final int errorCode, XddException error) {
                mProgressBar.setVisibility(View.GONE);

                // When isShowing reports false, the decoded bitmap is recycled instead of shown.
                if (!isShowing()) {
                    BitmapUtil.recycleBitmap(mBitmap);
                    return;
                }

                if (errorCode == 0) {
                    zoomImageViewInit();
                } else if (errorCode == 50000) {
                    finish();
                } else {
                    onException(errorCode, error, R.string.photo_viewer_loading_failure);
                }
            }
        });

        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void zoomImageViewInit() {
        // The view's height excludes the status bar.
        int statusBarHeight = ViewUtils.getStatusBarHeight();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mZoomImageView.setScreenSize(this, dm.widthPixels, dm.heightPixels - statusBarHeight, mBitmap);
        mZoomImageView.setOnTouchListener(new ViewOnTouchListener(0, 0));
        mZoomImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        // Every close path, including a tap and back, plays the zoom exit animation.
        super.finish();
        overridePendingTransition(0, R.anim.anim_photoview_zoom_exit);
    }

    private void downloadImage() {
        ImageProtocol pro = new ImageProtocol(DownloadedImageManager.getInstance(), mImageUrl, mShrink, null);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(pro, new TaskUtil.ProtocolCompletion() {
            public void onComplete(int errorCode, XddException error) {
                if (errorCode == 0) {
                    loadBitmap();
                } else {
                    // On 50000 the cached file is deleted so the next open downloads it again.
                    // Every download failure hides the spinner and closes the viewer.
                    if (errorCode == 50000) {
                        String path = mImageManager.getImagePathIfExist(mImageUrl, mShrink);
                        if (null != path && FileUtil.fileExists(path)) {
                            FileUtil.fileDelete(path);
                        }
                    } else if (errorCode == ERROR_FAILED_TO_DECODE) {
                        activityToast.show(R.string.photo_viewer_loading_failure, Toast.LENGTH_LONG);
                    } else {
                        onException(errorCode, error, R.string.photo_viewer_loading_failure);
                    }
                    mProgressBar.setVisibility(View.GONE);
                    finish();
                }
            }
        });
        registerThread(thread);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Tracks one gesture as NONE, DRAG or ZOOM. A single finger starts DRAG, and a second finger
     * switches to ZOOM.
     */
    public class ViewOnTouchListener implements View.OnTouchListener {

        private final int NONE = 0;
        private final int DRAG = 1;
        private final int ZOOM = 2;
        int mode = NONE;
        int mStartX = 0;
        int mStartY = 0;
        /**
         * Counts ACTION_UP events since the last reset. In ZOOM mode the second one resets mode to
         * NONE, while a DRAG release resets the count to 0.
         */
        private int upCount = 0;

        public ViewOnTouchListener(int width, int height) {
            super();
            this.upCount = 0;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean onTouchResult = false;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                mStartX = (int) event.getX();
                mStartY = (int) event.getY();
                mZoomImageView.init(event);

                // SET NEED CLICK
                needClick = true;
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                mode = ZOOM;
                // cancel click after enlarge or shrink
                needClick = false;
                mZoomImageView.getOldDist(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    int l = x - mStartX;
                    // Moves under 6 pixels on both axes are ignored, so a slightly shaky tap still
                    // counts as a click. For example, a move of 4 by 3 pixels breaks out with
                    // needClick still true.
                    if (Math.abs(l) < 6 && Math.abs(y - mStartY) < 6) {
                        break;
                    }

                    mZoomImageView.cancelLongPress();
                    mZoomImageView.drag(event);
                    // SET NO NEED CLICK
                    needClick = false;
                } else if (mode == ZOOM) {
                    mZoomImageView.cancelLongPress();
                    mZoomImageView.zoom(event);
                    // SET NO NEED CLICK
                    needClick = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                upCount++;
                mStartX = 0;
                mStartY = 0;

                // IS NEED CLICK? THEN LET THE CLICK LISTENER HANDLE IT
                if (needClick) {
                    // CANCEL NEED CLICK AFTER ACTION
                    needClick = false;
                    // Returning false lets the view's own touch handling deliver the click, which
                    // finishes the activity.
                    return onTouchResult;
                }

                if (mode == ZOOM) {
                    if (upCount > 1) {
                        mZoomImageView.update(mode);
                        mode = NONE;
                        upCount = 0;
                        break;
                    }
                } else if (mode == DRAG) {
                    // clear the count after no enlarge,after MOVE action
                    upCount = 0;
                }

                mZoomImageView.update(mode);
                onTouchResult = true;
                break;
            }

            // While no click is pending every event is consumed, so the view never sees a release
            // that would count as a click.
            if (!needClick) {
                onTouchResult = true;
            }
            return onTouchResult;
        }
    }
}

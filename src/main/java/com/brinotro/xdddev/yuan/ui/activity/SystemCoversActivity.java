/*
 * Shows the system cover pictures as a horizontal strip under a large preview, and lets the user
 * pick one as a profile cover. On create, the strip's height is sized from the screen, then a
 * background task loads the cover list and fetches any missing thumbnails. When that task
 * completes, the adapter and listeners are attached and the first cover is previewed. The chosen
 * URL, kept in coverUrl, is either handed back to the caller or sent to the server through a
 * profile protocol when the right title button is pressed.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.PictureDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Picture;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.protocol.InitialProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.system.SystemImageManager;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.ViewUtils;
import com.brinotro.xdddev.yuan.views.HorizontalListView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.List;

public class SystemCoversActivity extends BaseActivity {
    
  /**
   * Assigned on a background thread in refreshCovers and read by the adapter and click handlers,
   * so it is null until that task has run; every gallery position indexes into this list.
   */
  private List<Picture> mCovers;
  
  private HorizontalListView mGallery;
  private ImageView coverView;
  /**
   * When true, the done button returns the chosen URL to the caller instead of submitting it to
   * the server.
   */
  private boolean isNeedUrlCallBack = false;
  
  /**
   * Number of positions on each side of the first visible item that LoadBitmapAdvanceTask walks
   * over.
   */
  private static final int LOAD_BITMAP_ADVANCE_COUNT = 10;
  
  /**
   * URL of the cover currently previewed; it stays null until setCoverBitmap first runs.
   */
  private String coverUrl;
  
  /**
   * Vertical space left for the strip after the title bar, status bar and a square of screen
   * width; computed once in setGallery and reused to size the strip and its items.
   */
  private int distance = 0;
  
  /**
   * Optional target user; when it names someone other than the current profile, submitProfile
   * changes that user's cover.
   */
  private String mUserId;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.system_cover_activity);
      // The base class sets mInitViewFail when the layout could not be set up, so nothing below
      // would find its views.
      if (mInitViewFail) return;
      
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
          isNeedUrlCallBack = extras.getBoolean("com.brinotro.xdddev.yuan.flag");
          mUserId = extras.getString("com.brinotro.xdddev.yuan.String");
      }
      curTitle = getString(R.string.system_cover);
      TitleActionBar titleBar = ((TitleActionBar) findViewById(R.id.title_bar));
      titleBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, 0, getString(R.string.common_done), 0);
      titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
          
          @Override
          public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
              switch (clicked) {
                  case LEFT:
                      onBackPressed();
                      break;
                  case RIGHT:
                      // Caller-driven mode: the URL goes back as the result extra without any
                      // network call, and may be null if no cover was ever shown.
                      if (isNeedUrlCallBack) {
                          Intent intent = new Intent();
                          intent.putExtra("com.brinotro.xdddev.yuan.String", coverUrl);
                          setResult(RESULT_OK, intent);
                          finish();
                      } else {
                          submitProfile();
                      }
                      break;
              }
          }
      });
      
      coverView = (ImageView) findViewById(R.id.cover);
      // Must run before refreshCovers, because the adapter and setCoverBitmap both read distance
      // and the completion handler needs mGallery.
      setGallery();
      
      refreshCovers();
  }
  
  private void setListener() {
      mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position,
                  long id) {
              // The adapter has the same size as mCovers, so a clicked position maps straight to a
              // cover.
              setCoverBitmap(mCovers.get(position).url);
          }
          
      });
      
      mGallery.setOnScrollListener(new AbsListView.OnScrollListener() {

          @Override
          public void onScroll(AbsListView view, int firstVisibleItem,
                  int visibleItemCount, int totalItemCount) {
          }

          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Preloading starts only once scrolling stops, and only while the gallery's isUp flag
            // is set.
            if(mGallery.isUp && AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                loadImageBitmapAdvance( mGallery.getFirstVisiblePosition());
            }
          }
      
      });
  }
  
  private void setCoverBitmap(String url) {
      coverUrl = url;
      // Below 80dp of free space the preview is center-cropped.
      if (distance < ViewUtils.dipToPx(this, 80)) {
          coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
      // Prefers the medium-size image; a null result means it is not available yet.
      Bitmap bitmap = SystemImageManager.getInstance().getImageForImageView(url, ImageProtocol.Shrink.MEDIUM, coverView);
      if (bitmap != null) {
          coverView.setImageBitmap(bitmap);
      } else {
          // Falls back to the thumbnail so something shows at once, then fetches the medium size
          // only if it is not already on disk.
          bitmap = SystemImageManager.getInstance().getImageForImageView(url, ImageProtocol.Shrink.THUMBNAIL, coverView);
          if (bitmap != null) {
              coverView.setImageBitmap(bitmap);
              if (SystemImageManager.getInstance().getImagePathIfExist(url, ImageProtocol.Shrink.MEDIUM) == null) {
                  downloadAndDisplayCover(url);
              }
          } else {
              // When neither size yields a bitmap, the out-of-memory message is shown and the
              // preview is left unchanged.
              activityToast.show(getResources().getString(R.string.err_out_of_memory), Toast.LENGTH_LONG);
          }
      }
  }
  
  private void downloadAndDisplayCover(final String url) {
      TaskUtil.executeProtocol(new ImageProtocol(SystemImageManager.getInstance(), url, ImageProtocol.Shrink.MEDIUM), new TaskUtil.ProtocolCompletion() {
          
          @Override
          public void onComplete(int errorCode, XddException exception) {
              // If the user picked another cover while this download ran, the result is dropped so
              // it cannot replace the newer preview.
              if (!coverUrl.equals(url)) return;
              Bitmap bitmap = SystemImageManager.getInstance().getImageForImageView(url, ImageProtocol.Shrink.MEDIUM, coverView);
              if (bitmap != null) {
                  coverView.setImageBitmap(bitmap);
              }
          }
      });
  }
  
  private void loadImageBitmapAdvance(int position) {
      TaskUtil.executeProtocol(new LoadBitmapAdvanceTask(position), null);
  }
  
  private class LoadBitmapAdvanceTask extends AbstractTask {

      private final int position;
      
      public LoadBitmapAdvanceTask(int pos) {
          this.position = pos;
      }
      
      @Override
      public void execute() throws Exception {
          for(int i = position - LOAD_BITMAP_ADVANCE_COUNT; i < position + LOAD_BITMAP_ADVANCE_COUNT + mGallery.getChildCount(); i++) {
              if(position < mGallery.getAdapter().getCount() && position >= 0) {
              }
          }
      }
      
  }
  
  private void prepareThumbnails() {
      TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
          @Override
          public void execute() throws Exception {
              for (Picture mCover : mCovers) {
                  String url = mCover.url;
                  // Downloads only thumbnails that are not already on disk, one after another, on
                  // the task thread.
                  if (SystemImageManager.getInstance().getImagePathIfExist(url, ImageProtocol.Shrink.THUMBNAIL) == null) {
                      new ImageProtocol(SystemImageManager.getInstance(), url, ImageProtocol.Shrink.THUMBNAIL).execute();
                  }
              }
          }
      }, new TaskUtil.ProtocolCompletion() {
          @Override
          public void onComplete(int errorCode, XddException exception) {
          }
      });
      registerThread(thread);
  }
  
  /**
   * Each item is a square thumbnail; items are the cover URLs in mCovers order.
   */
  private class ImageAdapter extends BaseAdapter {
      
      @Override
      public int getCount() {
          return mCovers.size();
      }

      @Override
      public Object getItem(int position) {
          // Returns the URL string, which getView casts back before loading.
          return mCovers.get(position).url;
      }

      @Override
      public long getItemId(int position) {
          return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
          View view = convertView;
          if (view == null) {
              // Inflated from the application context, with the parent passed only for layout
              // params.
              view = LayoutInflater.from(XddApp.context).inflate(R.layout.system_cover_image_item, parent, false);
          }
          if (view != null) {
              ImageView iv = (ImageView) view.findViewById(R.id.image_item);
              ViewGroup.LayoutParams param = iv.getLayoutParams();
              // Items shrink only when distance is smaller than their layout height, to
              // max(distance, 80dp) and kept square; for example, distance 200px with 80dp = 240px
              // gives 240x240.
              if (param != null && distance < param.height) {
                  int minimunHeight = ViewUtils.dipToPx(SystemCoversActivity.this, 80);
                  param.height = distance > minimunHeight ? distance:minimunHeight;
                  param.width = param.height;
                  iv.setLayoutParams(param);
              }
              
              // Loads the thumbnail size asynchronously into the recycled ImageView.
              ImageLoader.load(SystemImageManager.getInstance(), (String)getItem(position), ImageProtocol.Shrink.THUMBNAIL, iv, SystemCoversActivity.this, ViewGroup.LayoutParams.WRAP_CONTENT);
          }
          return view;
      }
  }
  
  private void refreshCovers()
  {
      TaskUtil.TaskThread coverThread = TaskUtil.executeProtocol(new AbstractTask() {
          
          @Override
          public void execute() throws Exception {
              // If the local store has no covers, InitialProtocol runs first and the list is read
              // again, so an empty result after that means none are available.
              mCovers = PictureDao.getAllCovers();
              if (mCovers == null || mCovers.size() <= 0) {
                  new InitialProtocol().execute();
              }

              mCovers = PictureDao.getAllCovers();
              if(mCovers != null) {
                  for (Picture mCover : mCovers) {
                      // Fetches any missing thumbnails before completion, so the strip can show
                      // images as soon as the adapter is set.
                      if (SystemImageManager.getInstance().getImagePathIfExist(mCover.url, ImageProtocol.Shrink.THUMBNAIL) == null) {
                          new ImageProtocol(SystemImageManager.getInstance(), mCover.url, ImageProtocol.Shrink.THUMBNAIL).execute();
                      }
                  }
              }
          }
      }, new TaskUtil.ProtocolCompletion() {
    
          @Override
          public void onComplete(int errorCode, XddException exception) {
              
              // On success with covers, the adapter and listeners are attached, the first cover is
              // previewed, and preloading and thumbnail preparation start; every other case closes
              // the progress bar and finishes.
              if(errorCode == 0) {
                if (mCovers != null && mCovers.size() > 0) {
                    ImageAdapter adapter = new ImageAdapter();
                    mGallery.setAdapter(adapter);
                    setListener();
                    setCoverBitmap(mCovers.get(0).url);
                    loadImageBitmapAdvance(0);
                    prepareThumbnails();
                } else {
                    //没有封面图片在这里，退出
                    finish();
                    SystemCoversActivity.this.closeProgressBar();
                    return;
                }
                
                SystemCoversActivity.this.closeProgressBar();
              }else {
                SystemCoversActivity.this.closeProgressBar();
                onException(errorCode, exception, R.string.get_system_cover_failed);
                finish();
              }
          }
      });
      // The progress bar is tied to this thread, and registering it lets the base activity track
      // it with the activity's lifetime.
      startProgressBar(R.string.processing_get_system_cover, coverThread);
      registerThread(coverThread);
  }
  
  private void submitProfile() {
      Profile mProfile = ProfileDao.getCurrent();
      ProfileProtocol protocol;
      // The two-argument protocol is used only for a non-empty user id that differs from the
      // current profile's id; otherwise the current user's cover is changed.
      if (mUserId != null && mUserId.length() > 0 && !mUserId.equals(mProfile.id)) {
          protocol = ProfileProtocol.getChangeCoverProtocol(coverUrl, mUserId);
      } else {
          protocol = ProfileProtocol.getChangeCoverProtocol(coverUrl);
      }
      TaskUtil.TaskThread runner = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
          @Override
          public void onComplete(int errorCode, XddException exception) {
              // On success, the chosen URL is returned to the caller just as in callback mode; on
              // failure, a toast is shown and the screen stays open.
              closeProgressBar();
              if (errorCode == 0) {
                  Intent intent = new Intent();
                  intent.putExtra("com.brinotro.xdddev.yuan.String", coverUrl);
                  setResult(RESULT_OK, intent);
                  finish();
              } else {
                  activityToast.show(R.string.photo_upload_failed, Toast.LENGTH_LONG);
              }
          }
      });
      startProgressBar(R.string.photo_uploading_cover, runner);
      registerThread(runner);
  }
  
  private void setGallery() {
      int height = this.getResources().getDisplayMetrics().heightPixels;
      int width = this.getResources().getDisplayMetrics().widthPixels;
      // Height minus the 44dp title bar, the status bar and one screen width; for example 1920 -
      // 132 - 72 - 1080 = 636px on a 1080x1920 screen at density 3 with a 72px status bar.
      distance = height - ViewUtils.dipToPx(this, 44) - ViewUtils.getStatusBarHeight() - width;

      mGallery = (HorizontalListView) findViewById(R.id.gallery);
      ViewGroup.LayoutParams params = mGallery.getLayoutParams();
      // The strip is only ever made smaller, never below 80dp, and only when its layout height
      // exceeds distance.
      if (params != null && distance < params.height) {
          int minimunHeight = ViewUtils.dipToPx(SystemCoversActivity.this, 80);
          params.height = distance > minimunHeight ? distance:minimunHeight;
          mGallery.setLayoutParams(params);
      }
  }
  
}

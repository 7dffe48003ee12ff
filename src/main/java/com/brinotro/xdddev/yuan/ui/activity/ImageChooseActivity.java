/*
 * Lets the user pick or capture an image or video, then sends it through a crop, filter or publish
 * screen and returns the outcome to the caller. onCreate reads an int destination from the
 * launching intent and chooseImage either shows a source dialog or starts the camera or gallery
 * directly. Every external screen reports back through onActivityResult, keyed by request codes 21
 * camera, 22 gallery, 23 system covers, 24 crop and 25 filter. mDest, the two Uris and isVideo are
 * shared across these callbacks, so they are saved and restored with the instance state.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.StorageUtil;
import com.brinotro.xdddev.yuan.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;

public class ImageChooseActivity extends BaseActivity {
	/**
	 * Destination code chosen in chooseImage or restored from the saved state; onActivityResult
	 * uses it to decide between crop, filter, direct publish or returning the path.
	 */
	private int mDest ;	// 输出的dest
	/**
	 * Defaults to true; it picks the item list of the cover dialog and chooses between opening the
	 * publish screen and returning the path to the caller.
	 */
	private boolean mFlag = true;
	/**
	 * Set by the two picker methods so that the shared gallery request 22 can tell a picked video
	 * (type 2) from an image (type 1).
	 */
	private boolean isVideo = false;
	/**
	 * Content Uri returned by the gallery; crop and filter receive it when no readable file path
	 * could be resolved.
	 */
	private Uri picStreamUri;// 输出的Uri
	/**
	 * Output file Uri given to the system camera; the result handler reads the captured path from
	 * this field, not from the returned intent.
	 */
	private Uri pictureUri;
	private String mUserId;
	/**
	 * These three values are forwarded to entryCamera when the system camera is not used.
	 */
	private int mCameraFlag;
	private int mCameraDeviceFlag;
	private int mVideoLengthType;
	
	/**
	 * Keys for onSaveInstanceState; onRestoreInstanceState must read the same keys.
	 */
	private final static String SAVED_BUNDLE_DEST = "com.brinotro.xdd.image_choose.dest";
	private final static String SAVED_BUNDLE_STREAM_URI = "com.brinotro.xdd.image_choose.stream_uri";
    private final static String SAVED_BUNDLE_URI = "com.brinotro.xdd.image_choose.uri";
    private final static String SAVED_BUNDLE_USER_ID = "com.brinotro.xdd.image_choose.userid";
    private final static String SAVED_BUNDLE_FLAG = "com.brinotro.xdd.image_choose.flag";
    private final static String SAVED_BUNDLE_IS_VIDEO = "com.komoox.xdd.image_choose.is_video";
    
    public final static String IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS = "com.brinotro.xdd.imagechoose.cameraflag";
    public final static String IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG = "com.brinotro.xdd.imagechoose.camera.device.flag";

	/**
	 * Destination codes passed in by the caller; cover, icon and system cover end in the crop
	 * screen, while publish and session go to filter or direct publish.
	 */
	public final static int IMAGE_DEST_COVER = 0; // 封面
	public final static int IMAGE_DEST_ICON = IMAGE_DEST_COVER + 1;// 头像
	public final static int IMAGE_DEST_SYSTEM_COVER = IMAGE_DEST_COVER + 10;// 封面
	public final static int IMAGE_DEST_PUBLISH = IMAGE_DEST_COVER + 20;// 发布
	public final static int IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY = IMAGE_DEST_COVER + 30;// 从相册选择
	public final static int IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY = IMAGE_DEST_COVER + 31;// 从相册选择
	public final static int IMAGE_DEST_SESSION = IMAGE_DEST_COVER + 40;// 发布
	
	/**
	 * Mapped to the Camera facing constants; startCamera compares only the front value, which is
	 * 1.
	 */
	public final static int CAMERA_DEVICE_REAR = Camera.CameraInfo.CAMERA_FACING_BACK;
	public final static int CAMERA_DEVICE_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_chooser_activity);
		if (mInitViewFail) return;
		
		Intent intent = getIntent();

		int destination = intent.getIntExtra("com.brinotro.xdddev.yuan.Type",
				1);
		mUserId = intent.getStringExtra("com.brinotro.xdddev.yuan.String");
		
		mFlag = intent.getBooleanExtra("com.brinotro.xdddev.yuan.flag", true);
		
		mCameraFlag = intent.getIntExtra(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, 0);
		mCameraDeviceFlag = intent.getIntExtra(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG, 0x0);
		mVideoLengthType = intent.getIntExtra("com.brinotro.xdddev.camera_activity.length_limitation", 2);

		// Only on first creation: after recreation a dialog or external screen is already in
		// flight, and mDest comes back through onRestoreInstanceState.
		if (savedInstanceState == null)
			chooseImage(destination);

	}

	@Override
	@TargetApi(11)
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 6) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,5);
			builder.setTitle(R.string.settings_cover_chooser_title)
					.setOnCancelListener(new ImageSourceChooserOnCancelListener());
			// The cover dialog uses its own item list when mFlag is true, which is the only way to
			// reach item 2.
			if(mFlag == true)
			{
				builder.setItems(R.array.cover_chooser_items, new ImageSourceChooserOnClickListener());
			}
			else
			{
				builder.setItems(R.array.settings_image_chooser_items, new ImageSourceChooserOnClickListener());
			}
			
            AlertDialog alertDialog = builder.create();
            dialog = alertDialog;
            Window window=alertDialog.getWindow();
            alertDialog.setIcon(R.drawable.ic_splash_logo);
            window.setBackgroundDrawableResource(R.drawable.dialog_bg);
		}
		else if (id == 3) {
            AlertDialog alertDialog = new AlertDialog.Builder(this,5)
                    .setTitle(R.string.settings_icon_chooser_title)
                    .setItems(R.array.settings_image_chooser_items, new ImageSourceChooserOnClickListener())
                    .setOnCancelListener(new ImageSourceChooserOnCancelListener())
                    .create();
            dialog = alertDialog;
            Window window=alertDialog.getWindow();
            alertDialog.setIcon(R.drawable.ic_splash_logo);
            window.setBackgroundDrawableResource(R.drawable.dialog_bg);
            
		} else if (id == 20) {
            AlertDialog alertDialog = new AlertDialog.Builder(this,5)
                    .setTitle(R.string.home_timeline_share_photo)
                    .setItems(R.array.settings_image_chooser_items, new ImageSourceChooserOnClickListener())
                    .setOnCancelListener(new ImageSourceChooserOnCancelListener())
                    .create();
            dialog = alertDialog;
            Window window=alertDialog.getWindow();
            alertDialog.setIcon(R.drawable.ic_splash_logo);
            window.setBackgroundDrawableResource(R.drawable.dialog_bg);
            
		} else
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The length limit falls back to 2, matching the default read in onCreate.
		this.mDest = savedInstanceState.getInt(SAVED_BUNDLE_DEST);
		this.picStreamUri = savedInstanceState.getParcelable(SAVED_BUNDLE_STREAM_URI);
		this.pictureUri = savedInstanceState.getParcelable(SAVED_BUNDLE_URI);
		this.mUserId = savedInstanceState.getString(SAVED_BUNDLE_USER_ID);
		this.mFlag = savedInstanceState.getBoolean(SAVED_BUNDLE_FLAG);
		mCameraFlag = savedInstanceState.getInt(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS);
		mCameraDeviceFlag = savedInstanceState.getInt(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG);
		mVideoLengthType = savedInstanceState.getInt("com.brinotro.xdddev.camera_activity.length_limitation", 2);
		this.isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_IS_VIDEO);
		
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The activity can be destroyed while the camera or gallery is in front; these fields must
		// survive, because onActivityResult depends on them.
		outState.putInt(SAVED_BUNDLE_DEST, mDest);
		outState.putParcelable(SAVED_BUNDLE_STREAM_URI, picStreamUri);
		outState.putParcelable(SAVED_BUNDLE_URI, pictureUri);
		outState.putString(SAVED_BUNDLE_USER_ID, mUserId);
		outState.putBoolean(SAVED_BUNDLE_FLAG, mFlag);
		outState.putInt(IMAGE_CHOOSE_EXTRA_CAMERA_FLAGS, mCameraFlag);
		outState.putInt(IMAGE_CHOOSE_EXTRA_CAMERA_DEVICE_FLAG, mCameraDeviceFlag);
		outState.putBoolean(SAVED_BUNDLE_IS_VIDEO, isVideo);
		outState.putInt("com.brinotro.xdddev.camera_activity.length_limitation", mVideoLengthType);
		super.onSaveInstanceState(outState);
	}

	private class ImageSourceChooserOnCancelListener implements
			DialogInterface.OnCancelListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			// Dismissing the dialog without choosing ends the whole activity as cancelled.
			ImageChooseActivity.this.cancel();
		}

	}

	private class ImageSourceChooserOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped item position; any other value does nothing beyond dismissing
			// the dialog.
			switch (which) {
			case 0:
				startCamera();
				break;
			case 1:
				startImagePicker();
				break;
			case 2: {
					Intent intent = new Intent(ImageChooseActivity.this,
							SystemCoversActivity.class);
	                // The user id is forwarded only when the caller supplied one.
	                if(mUserId != null){
	                	intent.putExtra("com.brinotro.xdddev.yuan.String", mUserId);
	                }
	                ImageChooseActivity.this.startActivityForResultWithTitle(intent, 23, curTitle, curTitlePicId);
				}
				break;
			default:
				break;
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * The system camera path needs external storage for its output file and cancels without it;
	 * the other path builds a flag word for entryCamera.
	 */
	private void startCamera(){
		if(SystemUtil.useSystemCamera()){
				if (StorageUtil.isExtMediaMounted()) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					pictureUri = DownloadedImageManager.getInstance().createPhotoUri();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
					ImageChooseActivity.this.startActivityForResult(intent, 21);
				} else {
					activityToast.show(R.string.camera_err_no_sdcard, Toast.LENGTH_SHORT);
					cancel();
				}
		}else{
			int initFlag = 0;
			
			// For publish, a zero mCameraFlag becomes 8; other destinations start from 2 and add 1
			// for a front-camera icon, so an icon with mCameraDeviceFlag 1 gives 3.
			if(mDest == IMAGE_DEST_PUBLISH){
				initFlag = mCameraFlag;
				if(initFlag == 0){
					initFlag |= 8;
				}
			}else{
				initFlag = 2;
				if(mDest == IMAGE_DEST_ICON && mCameraDeviceFlag == CAMERA_DEVICE_FRONT){
					initFlag |= 1;
				}
			}
			this.entryCamera(initFlag , mVideoLengthType);
		}
	}
	
	private void startImagePicker(){
		// Reset before launching so that a gallery result counts as an image.
		isVideo = false;
		// 选取图库中的图片
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		ImageChooseActivity.this.startActivityForResult(intent, 22);
	}
	
	private void startVideoPicker(){
		isVideo = true;
		// 选取图库中的视频
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		this.startActivityForResult(intent, 22);
	}

	/**
	 * Opens the crop screen for the chosen image.
	 * 
	 * @param requestCode the request that delivered the image
	 * @param imagePath local path of the image, or null to use picStreamUri
	 */
	private void cropImage(int requestCode, String imagePath) {
		Intent it = new Intent(this,CropImageActivity.class);
		// crop_type carries the destination code on to the crop screen.
		it.putExtra("crop_type", mDest);
		if (imagePath != null) {
			it.putExtra("image_path", imagePath);
		} else
			it.putExtra("uri", picStreamUri);
		// The crop or filter screen echoes image_source back, so that a cancelled crop or filter
		// can reopen the same source.
		it.putExtra("image_source", requestCode);
        this.startActivityForResult(it, 24);
	}
	
	/**
	 * Works like cropImage but answers with request 25 and sends no destination code.
	 */
	private void filterImage(int requestCode, String imagePath){
		Intent it = new Intent(this,FilterImageActivity.class);
		if (imagePath != null) {
			it.putExtra("image_path", imagePath);
		} else
			it.putExtra("uri", picStreamUri);
		it.putExtra("image_source", requestCode);
		it.putExtra("shuiyin", true);
        this.startActivityForResult(it, 25);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled crop or filter sends the user back to the source named by image_source,
		// camera or picker as fitted to mDest. A missing intent or an image_source of -1 ends the
		// activity. Cancelled camera, gallery or cover screens end it too, and other request codes
		// return without finishing.
		if (resultCode != Activity.RESULT_OK) {
			if((requestCode == 24) || (requestCode == 25)){ // this is the return from crop or filter image activity
				if(data == null){
					cancel();
				}else{
					int imageFrom = data.getIntExtra("image_source", -1);
					if(imageFrom == -1){
						cancel();
					}else{
						switch(imageFrom){
						case 21: // camera
							startCamera();
							break;
						case 22: // pick from gallery
							if(mDest == IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY){
								startImagePicker();
							}else if(mDest == IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY){
								startVideoPicker();
							}else{
								startImagePicker();
							}
							break;
						default:  // this is not possible
							cancel();
							break;
						}
					}
				}
			}else if((requestCode == 21) || (requestCode == 22)
					|| (requestCode == 23)) {// this is the return from camera,pick from gallery or system covers
				cancel();
			}
			return;
		}
		String imagePath = null;
		// Any exception thrown below, including the deliberate one for a video cover, ends the
		// activity through cancel.
		try {
			int type = 0;
			switch (requestCode) {
			case 21:
				// This branch must match the camera that was started, which is why useSystemCamera
				// is checked again here.
				if (SystemUtil.useSystemCamera()){
					if (pictureUri == null){
						cancel();
						return;
					}
					type = 1;
					imagePath = pictureUri.getPath();
				} else {
					if (data == null){
						cancel();
						return;
					}
					// The custom camera may return a list of images; a non-empty list is published
					// at once and skips the single-path checks.
					type = data.getIntExtra("com.brinotro.xdddev.yuan.Type", 1);
					ArrayList<String> imagePathList = data.getStringArrayListExtra("com.brinotro.xdd.filter_image_list");
					imagePath = data.getStringExtra("com.brinotro.xdddev.yuan.String");
					if (imagePathList != null && imagePathList.size() > 0){
						publish(imagePathList);
						return;
					}
					if (imagePath != null){
						File file = new File(imagePath);
						if (!file.exists()){
							cancel();
							return;
						}
					} else {
						cancel();
						return;
					}
					// A non-image capture is refused for cover, icon and system cover; the throw
					// is caught below and cancels.
					if(type != 1){
						if ((mDest == IMAGE_DEST_COVER)
								|| (mDest == IMAGE_DEST_ICON)
								|| (mDest == IMAGE_DEST_SYSTEM_COVER)) {
							throw new RuntimeException("Type is video for cover and icon, impossible!");
						}
					}
				}
				break;
			case 22:
				if ((data == null) 
						|| (data.getData() == null)) {
					Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
					cancel();
					return;
				}
					
				if(isVideo){
					type = 2;
				}else
					type = 1;
				
				// The Uri path serves as a fallback; the MediaStore DATA column replaces it when
				// the query works, and a failed query keeps the fallback.
				imagePath = data.getData().getPath();
				this.picStreamUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				try{
					Cursor actualimagecursor = managedQuery(picStreamUri,proj,null,null,null);
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					imagePath = actualimagecursor.getString(actual_image_column_index);
				}catch(Exception e){}
					// A path that does not exist on disk is cleared, so crop or filter falls back
					// to picStreamUri.
					if(imagePath != null){
						File file = new File(imagePath);
						if(!file.exists()){
							imagePath = null;
						}
					}
				break;
			case 23:
				// A system cover is returned at once with its own type code, bypassing crop.
				done(IMAGE_DEST_SYSTEM_COVER, data.getStringExtra("com.brinotro.xdddev.yuan.String"));
				break;
			default:
				break;
			}
			// Gallery results always go on; camera results go on only with a path or a stream Uri.
			// Gallery images go to filter, gallery videos are size-checked and sent, publish and
			// session either send videos or filter images, and every other destination goes to
			// crop.
			if((requestCode == 22)||((requestCode == 21) && ((imagePath != null) || (picStreamUri != null)))){
				if(mDest == IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY){
					filterImage(requestCode, imagePath);
				}else if(mDest == IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY){
					if (imagePath == null) {
						Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
						cancel();
						return ;
					}
					File file = new File(imagePath);
					// The limit is 30 * 1024 * 1024 = 31,457,280 bytes; larger files are rejected
					// with a toast.
					if (file.length() > (1024*1024*30)) {
						Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG).show();
						cancel();
						return ;
					}
					// With mFlag true the video opens in the publish screen; otherwise its path
					// goes back to the caller marked as video.
					if(mFlag == true)
					{
						publish(imagePath,true);
					}
					else
					{
						done(imagePath,true);
					}
				} else if ((mDest == IMAGE_DEST_PUBLISH)||(mDest == IMAGE_DEST_SESSION)) {
					// Type 2 comes from a gallery video or a video reported by the custom camera.
					if(type == 2){ // 视频直接发布
						if (imagePath == null) {
							Toast.makeText(this, R.string.cannot_loading_picture, Toast.LENGTH_LONG).show();
							cancel();
							return ;
						}
						File file = new File(imagePath);
						// The limit here is 50 * 1024 * 1024 = 52,428,800 bytes.
						if (file.length() > (1024*1024*50)) {
							Toast.makeText(this, R.string.upload_video_too_large, Toast.LENGTH_LONG).show();
							cancel();
							return ;
						}
						if(mFlag == true)
						{
							publish(imagePath, true);
						}
						else
						{
							done(imagePath,true);
						}
					}else if(type == 1){
						filterImage(requestCode, imagePath);
					}
				} else {
					cropImage(requestCode, imagePath);
				}
			}else if((requestCode == 24)||(requestCode == 25)){ // this is the return from crop or filter image activity
				// The crop result is returned with mDest as its type; the filter result is
				// published or returned with the video flag false.
				String imgPath = data.getStringExtra("com.brinotro.xdddev.yuan.String");
				if(requestCode == 24)
				{
					done(imgPath);
				}
				else
				{
					if(mFlag == true)
					{
						publish(imgPath,false);
					}
					else
					{
						done(imgPath,false);
					}
					
				}
			}
		} catch (Exception e) {
			cancel();
		}
	}

	/**
	 * Stores the destination before anything starts, since every later callback reads mDest.
	 */
	private void chooseImage(int dest) {
		mDest = dest;
		
		switch(mDest){
		case IMAGE_DEST_COVER:
			showDialogEx(6);
			break;
		case IMAGE_DEST_ICON:
			showDialogEx(3);
			break;
		case IMAGE_DEST_PUBLISH: {
				{
					// Uses the same default of 8 as startCamera; with the system camera, a flag
					// word without bit 8 opens the camera at once, while one with it, such as the
					// default 8, shows dialog 20.
					int initFlag = mCameraFlag;
					if(initFlag == 0){
						initFlag |= 8;
					}
					
					if(SystemUtil.useSystemCamera()){
						if((initFlag & 8) == 0){
							this.startCamera();
						}else{
							showDialogEx(20);
						}
					}else{
						this.entryCamera(initFlag , mVideoLengthType);
					}
				}
			}
			break;
		case IMAGE_DEST_SESSION: {
				// Repeats the system camera branch of startCamera, so changes to one should be
				// made in both.
				if(SystemUtil.useSystemCamera()){
						if (StorageUtil.isExtMediaMounted()) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							pictureUri = DownloadedImageManager.getInstance().createPhotoUri();
							intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
							ImageChooseActivity.this.startActivityForResult(intent, 21);
						} else {
							activityToast.show(R.string.camera_err_no_sdcard, Toast.LENGTH_SHORT);
							cancel();
						}
				}else{
					int type = 0;
					// A camera flag of 22 is replaced by 0 before reaching entryCamera.
					if(mCameraFlag != 22){
						type |= mCameraFlag;
					}
					this.entryCamera(type , mVideoLengthType);
				}
			}
			break;
		case IMAGE_DEST_CHOOSE_IMAGE_FROM_GALLERY:
			this.startImagePicker();
			break;
		case IMAGE_DEST_CHOOSE_VIDEO_FROM_GALLERY:
			this.startVideoPicker();
			break;
		default:
			break;
		}
	}

	/**
	 * Takes an explicit type code; the system cover result uses it.
	 */
	private void done(int type, String url) {
		Intent intent = new Intent();
		intent.putExtra("com.brinotro.xdddev.yuan.Type", type);
		intent.putExtra("com.brinotro.xdddev.yuan.String", url);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Returns the path with mDest as its type code.
	 */
	private void done(String imagePath) {
		Intent it = new Intent();
		it.putExtra("com.brinotro.xdddev.yuan.Type", mDest);
		it.putExtra("com.brinotro.xdddev.yuan.String", imagePath);
		setResult(Activity.RESULT_OK, it);
		finish();
	}
	
	/**
	 * Like the previous method, but it adds the video flag to the result.
	 */
	private void done(String imagePath,boolean flag) {
		Intent it = new Intent();
		it.putExtra("com.brinotro.xdddev.yuan.Type", mDest);
		it.putExtra("com.brinotro.xdddev.yuan.String", imagePath);
		it.putExtra("com.brinotro.xdddev.yuan.flag", flag);
		setResult(Activity.RESULT_OK, it);
		finish();
	}
    
    /**
     * Opens the publish screen, then finishes with RESULT_OK and no data, so the caller learns of
     * success but never gets the path.
     */
    private void publish(String imagePath,boolean isVideo) {
        Intent it = new Intent(this, PublishActivity.class);
        it.putExtra("com.brinotro.xdddev.yuan.String", imagePath);
        it.putExtra("com.brinotro.xdddev.yuan.Type", 1);
        it.putExtra("com.brinotro.xdddev.yuan.flag",isVideo);
        this.startActivityWithTitle(it, preTitle, preTitlePicId);
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    /**
     * Sends several images under the Object key, with the video flag fixed to false.
     */
    private void publish(ArrayList<String> images) {
        Intent it = new Intent(this, PublishActivity.class);
        it.putStringArrayListExtra("com.brinotro.xdddev.yuan.Object", images);
        it.putExtra("com.brinotro.xdddev.yuan.Type", 1);
        it.putExtra("com.brinotro.xdddev.yuan.flag",false);
        this.startActivityWithTitle(it, preTitle, preTitlePicId);
        setResult(Activity.RESULT_OK, null);
        finish();
    }

	/**
	 * Every failure or user cancel ends here, reporting RESULT_CANCELED with no data.
	 */
	private void cancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}

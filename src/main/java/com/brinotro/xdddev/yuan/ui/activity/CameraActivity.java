package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.ui.BaseActivity;

/**
 * 拍照：交给系统相机拍摄，返回照片的本地路径（Type 1）
 */
public class CameraActivity extends BaseActivity {

    private static final String SAVED_PHOTO_URI = "com.brinotro.xdddev.camera_activity.photo_uri";
    private Uri mPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoUri = savedInstanceState.getParcelable(SAVED_PHOTO_URI);
            return;
        }
        // flag 的第 1 位表示使用前置摄像头
        int flag = getIntent().getIntExtra("com.brinotro.xdddev.yuan.flag", 2);
        mPhotoUri = DownloadedImageManager.getInstance().createPhotoUri();
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        if ((flag & 1) != 0) {
            capture.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        startActivityForResult(capture, 21);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_PHOTO_URI, mPhotoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21 && resultCode == RESULT_OK && mPhotoUri != null) {
            Intent result = new Intent();
            result.putExtra("com.brinotro.xdddev.yuan.Type", 1);
            result.putExtra("com.brinotro.xdddev.yuan.String", mPhotoUri.getPath());
            setResult(RESULT_OK, result);
        }
        finish();
    }
}

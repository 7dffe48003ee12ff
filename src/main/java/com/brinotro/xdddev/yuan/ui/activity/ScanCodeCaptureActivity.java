/*
 * Takes a photo through the camera, reads a QR code from it and reports the scan to the server
 * before opening ScanFinishConfirmActivity. onCreate starts the camera once, and onActivityResult
 * passes the returned photo path to scan. scan decodes the picture and sends the report on a task
 * thread, and its completion callback picks the next screen or message and then closes this
 * activity. The from-manage-fragment flag read in onCreate is passed on unchanged to the confirm
 * screen.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ScanCodeCaptureProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描网页上的二维码：用相机拍下二维码，识别出其中的 uuid 和 domain，报告服务器已扫描，
 * 再打开 ScanFinishConfirmActivity 由用户确认。
 */
public class ScanCodeCaptureActivity extends BaseActivity {

    /**
     * Request code checked in onActivityResult; results arriving with any other request code are
     * ignored.
     */
    private static final int REQUEST_CAMERA = 21;

    private boolean mFromManageFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromManageFragment = getIntent().getBooleanExtra("com.brinotro.xdd.yuan.from.manage.fragment", false);
        // 重建时相机已经打开，等它的结果
        if (savedInstanceState == null) {
            entryCamera(2, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // A cancelled capture or a missing result Intent closes the activity without scanning.
        if (resultCode == RESULT_OK && data != null) {
            scan(data.getStringExtra("com.brinotro.xdddev.yuan.String"));
        } else {
            finish();
        }
    }

    /** 识别照片里的二维码（形如 ...?uuid=...&domain=...），并报告已扫描 */
    private void scan(final String photoPath) {
        // One-element array so the task body can hand the uuid to the completion callback. It
        // stays null when decoding fails or the code has no uuid parameter, which is how
        // onComplete tells an unrecognised picture from a failed report.
        final String[] uuid = new String[1];
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                Uri code = Uri.parse(decode(photoPath));
                uuid[0] = code.getQueryParameter("uuid");
                if (uuid[0] == null) {
                    throw new IllegalArgumentException("not a web page code");
                }
                ScanCodeCaptureProtocol.reportScanFinishState(uuid[0], code.getQueryParameter("domain")).execute();
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();
                if (code == 0) {
                    Intent intent = new Intent(ScanCodeCaptureActivity.this, ScanFinishConfirmActivity.class);
                    intent.putExtra("uuid", uuid[0]);
                    intent.putExtra("com.brinotro.xdd.yuan.from.manage.fragment", mFromManageFragment);
                    startActivity(intent);
                } else if (uuid[0] == null) {
                    Toast.makeText(ScanCodeCaptureActivity.this, R.string.scan_code_not_found, Toast.LENGTH_LONG).show();
                } else {
                    onException(code, e, -1);
                }
                // Reached on every outcome, so one scan attempt always ends this screen.
                finish();
            }
        });
        registerThread(thread);
        startProgressBar(R.string.common_processing, thread);
    }

    private static String decode(String photoPath) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
        if (bitmap == null) {
            throw new IllegalArgumentException("no picture");
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied into the int array, so the bitmap is released before
        // decoding; a 1000x800 photo gives an array of 800,000 ints.
        bitmap.recycle();
        // QRCodeReader throws when no QR code is found, which fails the task and lands in the
        // uuid-null branch of onComplete.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
    }
}

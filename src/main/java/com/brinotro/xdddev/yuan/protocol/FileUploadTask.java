/*
 * Uploads one local voice, image or video file as a multipart POST and keeps the server's file
 * description from the reply. The constructor checks the path and stores the sizes. execute
 * applies the size limit first, which may swap mFile for a smaller JPEG and update the width and
 * height. Only then does it run the shared request, so the request is built from the file and
 * dimensions left after that check.
 */
package com.brinotro.xdddev.yuan.protocol;

import android.graphics.Bitmap;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.system.ImageManager;
import com.brinotro.xdddev.yuan.util.BitmapUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传动态的一个附件（multipart），上传进度报给 listener。maxSize 大于 0 时为大小上限：
 * 超过的图片先缩小压缩到上限以内，超过的视频报错 20004。应答的 data 为服务器上的文件信息。
 */
public class FileUploadTask extends JSONProtocol {

	private int mFileType;
	private File mFile;
	private int mLenOrWidth;
	private int mHeight;
	private long mMaxSize;
	private JSONObject mResultObj;

	/**
	 * @param fileType 97 语音，105 图片，118 视频
	 * @param lenOrWidth 语音为秒数，图片、视频为宽
	 */
	public FileUploadTask(int fileType, String filePath, int lenOrWidth, int height,
			AbstractProtocol.ProgressListener listener, long maxSize) throws FileNotFoundException {
		// A null path, or one that is missing or names a directory, fails here before any field is
		// set.
		if (filePath == null || !new File(filePath).isFile()) {
			throw new FileNotFoundException(filePath);
		}
		mFileType = fileType;
		mFile = new File(filePath);
		mLenOrWidth = lenOrWidth;
		mHeight = height;
		mMaxSize = maxSize;
		progressListener = listener;
		method = Method.POST;
	}

	@Override
	public void execute() throws Exception {
		// A maxSize of 0 or less turns the check off, and only a file strictly larger than the
		// limit is treated.
		if (mMaxSize > 0 && mFile.length() > mMaxSize) {
			if (mFileType != 105) {
				throw new XddException(20004, "File too large");
			}
			// Replacing mFile here is what makes the upload send the shrunk copy instead of the
			// original.
			mFile = shrinkImage();
		}
		super.execute();
	}

	/** 每次边长减半重新压缩，直到不超过上限 */
	private File shrinkImage() throws Exception {
		File out = new File(ImageManager.getTempDirectory(), "upload_" + System.currentTimeMillis() + ".jpg");
		// The longer of the two given sides is the starting point, or 2048 when neither is
		// positive. Because it is halved before each pass, a 3000x2000 image is decoded with 1500
		// as both bounds first, then 750, then 375.
		int side = Math.max(mLenOrWidth, mHeight) > 0 ? Math.max(mLenOrWidth, mHeight) : 2048;
		do {
			side /= 2;
			Bitmap bm = BitmapUtil.decodeFile(mFile.getPath(), side, side);
			if (bm == null) {
				throw new XddException(20004, "Bad image");
			}
			FileOutputStream os = new FileOutputStream(out);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
			} finally {
				os.close();
				BitmapUtil.recycleBitmap(bm);
			}
			mLenOrWidth = bm.getWidth();
			mHeight = bm.getHeight();
		} while (out.length() > mMaxSize && side > 16);
		return out;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + "s/upload";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		params.put("type", mFileType);
		params.put("file", mFile);
		// Any type other than 97, including unknown ones, sends width and height rather than len.
		if (mFileType == 97) {
			params.put("len", mLenOrWidth);
		} else {
			params.put("width", mLenOrWidth);
			params.put("height", mHeight);
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		mResultObj = root.optJSONObject("data");
	}

	/** 服务器上的文件信息，没有时为 null */
	public JSONObject getResultObj() {
		return mResultObj;
	}
}

/*
 * Downloads one image into the cache path that ImageManager gives for the URL and size. execute
 * picks a per-thread temp file and runs the shared request. handleResponse streams the body into
 * that temp file and reports progress. execute then checks or re-encodes the file and renames it
 * onto the cache path, and a finally block deletes the temp file.
 */
package com.brinotro.xdddev.yuan.protocol;

import android.graphics.Bitmap;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.system.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 下载一张图片到 ImageManager 的缓存: 先写临时文件, 按尺寸缩小并确认可解码后再改名为缓存文件,
 * 所以成功后 getImagePathIfExist(url, shrink) 不为空. 图片无法解码时抛出 120001.
 * url 可以是完整地址, 也可以是相对 SYSTEM_HOST 的路径.
 */
public class ImageProtocol extends AbstractProtocol {

	public static final int ERROR_FAILED_TO_DECODE = 120001;

	/** 缓存尺寸: maxSize 为长边上限 (像素), 0 表示原图. */
	public static enum Shrink {
		ORIGINAL(0), MEDIUM(720), THUMBNAIL(240);

		public final int maxSize;

		Shrink(int maxSize) {
			this.maxSize = maxSize;
		}
	}

	private final ImageManager mManager;
	private final String mUrl;
	private final Shrink mShrink;
	private File mTemp;

	public ImageProtocol(ImageManager mgr, String url, Shrink s) {
		this(mgr, url, s, null);
	}

	public ImageProtocol(ImageManager mgr, String url, Shrink s, ProgressListener listener) {
		mManager = mgr;
		mUrl = url;
		mShrink = s;
		progressListener = listener;
		method = Method.GET;
	}

	@Override
	protected String getURL() {
		// A null URL is passed through unchanged, as is anything starting with http, which also
		// covers https addresses.
		if (mUrl == null || mUrl.startsWith("http")) {
			return mUrl;
		}
		// A leading slash is dropped so it is not doubled after SYSTEM_HOST: /a/b.jpg becomes
		// SYSTEM_HOST + a/b.jpg.
		return XddApp.SYSTEM_HOST + (mUrl.startsWith("/") ? mUrl.substring(1) : mUrl);
	}

	@Override
	protected void getParams(Map<String, Object> params) {
	}

	@Override
	public void execute() throws Exception {
		String path = mManager.getImageFilePath(mUrl, mShrink);
		// Adding the thread id keeps two threads that fetch the same image from writing the same
		// temp file.
		mTemp = new File(path + ".tmp" + Thread.currentThread().getId());
		try {
			super.execute();
			if (mShrink == Shrink.ORIGINAL) {
				if (ImageManager.decode(mTemp.getAbsolutePath(), 1) == null) {
					throw new XddException(ERROR_FAILED_TO_DECODE);
				}
			} else {
				// For shrunk sizes the decoded bitmap is written back over the temp file. It is
				// saved as PNG when it has alpha, so transparency survives, and as JPEG at quality
				// 90 otherwise.
				Bitmap b = ImageManager.decode(mTemp.getAbsolutePath(), mShrink.maxSize);
				if (b == null) {
					throw new XddException(ERROR_FAILED_TO_DECODE);
				}
				OutputStream out = new FileOutputStream(mTemp);
				try {
					b.compress(b.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
					b.recycle();
				}
			}
			// The rename is reached only after the decode checks pass, so a failed decode leaves
			// nothing at the cache path.
			mTemp.renameTo(new File(path));
		} finally {
			mTemp.delete();
		}
	}

	@Override
	protected void handleResponse(InputStream input) throws Exception {
		OutputStream out = new FileOutputStream(mTemp);
		try {
			byte[] buf = new byte[8192];
			long done = 0;
			int n;
			// checkCancel runs before each chunk is written, so cancelling stops the download
			// between chunks. Progress is a whole percent: 4096 of 16384 bytes gives 25. It is
			// skipped when contentLength is zero or negative.
			while ((n = input.read(buf)) > 0) {
				checkCancel();
				out.write(buf, 0, n);
				done += n;
				if (progressListener != null && contentLength > 0) {
					progressListener.onProgressChanged((int) (done * 100 / contentLength));
				}
			}
		} finally {
			out.close();
		}
	}
}

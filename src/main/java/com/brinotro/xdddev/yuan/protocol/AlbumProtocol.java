/*
 * Each request comes from a static factory that fixes the HTTP method, the path under
 * XddApp.SYSTEM_HOST and the fields that request needs. getParams sends query parameters only for
 * GET. handleJson uses the method to tell the operations apart: DELETE removes the photo from
 * PhotoDao, POST passes the returned data to CoverIconProtocol.saveUserImages, and GET saves each
 * photo in the data array.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.PhotoDao;
import com.brinotro.xdddev.yuan.entity.Photo;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 照片：按页取封面/头像历史或相册照片（存入 PhotoDao），把一张设为当前封面/头像，删除一张。
 */
public class AlbumProtocol extends JSONProtocol {

	private String mUrl;
	private String mAction;
	private String mAlbumId;
	private String mPhotoId;
	private Calendar mSince;
	private Calendar mUntil;
	private int mCount;
	private String mXrep;

	/**
	 * method is inherited from JSONProtocol; the private constructor leaves each method and path
	 * pairing to the factories.
	 */
	private AlbumProtocol(Method m, String url) {
		method = m;
		mUrl = url;
	}

	@Override
	protected boolean isGetParamsForPostMethodOnly() {
		return false;
	}

	/** 相册中比 since 新、比 until 旧的照片，最多 count 张 */
	public static AlbumProtocol getPhotosInAlbumProtocol(String albumId, Calendar since, Calendar until, int count) {
		AlbumProtocol p = new AlbumProtocol(Method.GET, "s/albums/" + albumId + "/photos");
		p.mAlbumId = albumId;
		p.mSince = since;
		p.mUntil = until;
		p.mCount = count;
		return p;
	}

	/** 封面（"cover"）或头像（"icon"）历史；asXrep 为负责的其他用户，null 表示自己 */
	public static AlbumProtocol getPhotosByActionXrepProtocol(String action, Calendar since, Calendar until,
			int count, String asXrep) {
		AlbumProtocol p = new AlbumProtocol(Method.GET, "s/photos");
		p.mAction = action;
		p.mSince = since;
		p.mUntil = until;
		p.mCount = count;
		p.mXrep = asXrep;
		return p;
	}

	/** 设为当前封面/头像 */
	public static AlbumProtocol getSetCurrentProtocol(String photoId) {
		AlbumProtocol p = new AlbumProtocol(Method.POST, "s/photos/" + photoId + "/current");
		p.mPhotoId = photoId;
		return p;
	}

	public static AlbumProtocol getDeleteProtocol(String photoId) {
		AlbumProtocol p = new AlbumProtocol(Method.DELETE, "s/photos/" + photoId);
		p.mPhotoId = photoId;
		return p;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + mUrl;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// POST and DELETE carry the photo id in the path, so they send no parameters.
		if (method != Method.GET) {
			return;
		}
		if (mAction != null) {
			params.put("action", mAction);
		}
		if (mSince != null) {
			// since and until go out as epoch milliseconds.
			params.put("since", mSince.getTimeInMillis());
		}
		if (mUntil != null) {
			params.put("until", mUntil.getTimeInMillis());
		}
		params.put("count", mCount);
		if (mXrep != null) {
			params.put("xrep", mXrep);
		}
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		if (method == Method.DELETE) {
			PhotoDao.deletePhoto(mPhotoId);
		} else if (method == Method.POST) {
			CoverIconProtocol.saveUserImages(root.getJSONObject("data"));
		} else {
			JSONArray data = root.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				Photo p = new Photo();
				p.id = o.getString("id");
				p.url = o.getString("url");
				p.owner = o.optString("owner", null);
				// action and albumId come from the request, not the reply, so history photos get a
				// null albumId and album photos a null action.
				p.action = mAction;
				p.albumId = mAlbumId;
				// optLong gives 0 when the key is missing, which becomes a Calendar set at the
				// epoch.
				p.lastModified = time(o.optLong("lastModified"));
				p.createAt = time(o.optLong("createAt"));
				PhotoDao.save(p);
			}
		}
	}

	private static Calendar time(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}
}

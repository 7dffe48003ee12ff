/*
 * Sends an unauthenticated GET to the geocoder path under XddApp.SYSTEM_HOST, with location as
 * latitude,longitude and JSON output. handleJson keeps the province and city from the reply for
 * the two getters.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.Map;

import org.json.JSONObject;

/**
 * 逆地理编码：由经纬度查询所在的省份和城市（百度地图 geocoder 接口的格式）
 */
public class BaiduGecoderProtocol extends JSONProtocol {

	private float mLatitude;
	private float mLongitude;
	private String mProvince;
	private String mCity;

	private BaiduGecoderProtocol(float latitude, float longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
		method = Method.GET;
		needAuth = false;
	}

	public static BaiduGecoderProtocol getCurrentCityAndProvince(float latitude, float longitude) {
		return new BaiduGecoderProtocol(latitude, longitude);
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + "geocoder/v2/";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// Latitude comes first; for example, 39.9 and 116.4 give "39.9,116.4".
		params.put("location", mLatitude + "," + mLongitude);
		params.put("output", "json");
	}

	@Override
	protected boolean isGetParamsForPostMethodOnly() {
		return false;
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
		// status 0 表示成功，其他情况省份和城市保持为空
		JSONObject result = json.optJSONObject("result");
		if (json.optInt("status", -1) == 0 && result != null) {
			JSONObject address = result.getJSONObject("addressComponent");
			mProvince = address.getString("province");
			mCity = address.getString("city");
		}
	}

	/**
	 * Stays null until a reply with status 0 and a result has been handled.
	 */
	public String getCurrentProvince() {
		return mProvince;
	}

	public String getCurrentCity() {
		return mCity;
	}
}

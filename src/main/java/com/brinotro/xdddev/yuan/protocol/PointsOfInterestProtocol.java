/*
 * Looks up places around a latitude/longitude pair with a GET request. Each entry in the reply
 * becomes a PointsOfInterest, appended in reply order to the list that getPlaces returns.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.entity.PointsOfInterest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 坐标附近的地点，由近到远。
 */
public class PointsOfInterestProtocol extends JSONProtocol {

	private final float mLatitude;
	private final float mLongitude;
	private final List<PointsOfInterest> mPlaces = new ArrayList<PointsOfInterest>();

	public PointsOfInterestProtocol(float latitude, float longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
		method = Method.GET;
	}

	/**
	 * This answers false to the base class's POST-only question, because getParams has coordinates
	 * to send on this GET.
	 */
	@Override
	protected boolean isGetParamsForPostMethodOnly() {
		return false;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + "s/poi";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		// The same "lat" and "long" keys are read back from each place in the reply.
		params.put("lat", mLatitude);
		params.put("long", mLongitude);
	}

	@Override
	protected void handleJson(JSONObject root) throws Exception {
		// A missing "data" array gives null and an empty list rather than an error. A missing lat
		// or long becomes NaN through optDouble, and the cast keeps it NaN.
		JSONArray array = root.optJSONArray("data");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			PointsOfInterest p = new PointsOfInterest();
			p.name = o.optString("name");
			p.latitude = (float) o.optDouble("lat");
			p.longitude = (float) o.optDouble("long");
			// getPlaces hands out this same list rather than a copy.
			mPlaces.add(p);
		}
	}

	public List<PointsOfInterest> getPlaces() {
		return mPlaces;
	}
}

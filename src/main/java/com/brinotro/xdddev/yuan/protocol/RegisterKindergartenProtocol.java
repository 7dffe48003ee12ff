/*
 * Builds one of two requests: a POST that asks for a verification code for a mobile number, or a
 * GET for schools near an area and a position. mType, set by the static factories, chooses the
 * URL, the parameters, the response parsing and the error mapping. Nearby results are kept as
 * parallel lists of school names and area codes, read through the two getters after the request
 * runs.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.exception.XddException;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterKindergartenProtocol extends JSONProtocol {

	private String mMobile;

	private ArrayList<String> schoolList;

	private ArrayList<String> schoolCodeList;

	private static final int OPEN_SCHOOL_GET_VCODE = 1;

	private int mType;

	private static final int GET_NEAR_SCHOOL = 2;

	private String REGISTER_SCHOOL_VCODE = "register/school/vcode";

	private String NEAR_SCHOOL = "near/schools";

	// 纬度
	private float mLatitude;
	// 经度
	private float mLongitude;
	// 区域编号
	private String mAreaCode;

	public RegisterKindergartenProtocol(int type, String areaCode,
			float longitude, float latitude) {
		mType = type;
		mAreaCode = areaCode;
		mLongitude = longitude;
		mLatitude = latitude;
		// The nearby-school query is sent as GET and the verification-code request as POST.
		method = Method.GET;
	}

	public RegisterKindergartenProtocol(String mobile, int type) {
		mMobile = mobile;
		mType = type;
		method = Method.POST;
	}

	public static RegisterKindergartenProtocol getRegisterSchoolVcode(
			String mobile) {
		return new RegisterKindergartenProtocol(mobile, OPEN_SCHOOL_GET_VCODE);
	}

	public static RegisterKindergartenProtocol getNearSchool(String areaCode,
			float longitude, float latitude) {
		return new RegisterKindergartenProtocol(GET_NEAR_SCHOOL, areaCode,
				longitude, latitude);
	}

	@Override
	protected String getURL() {
		String url = "";
		if (mType == OPEN_SCHOOL_GET_VCODE) {
			url = REGISTER_SCHOOL_VCODE;
		} else if (mType == GET_NEAR_SCHOOL) {
			url = NEAR_SCHOOL;
		}
		// An unknown type leaves url empty, so the request goes to the host alone.
		return XddApp.SYSTEM_HOST + url;
	}

	@Override
	protected void getParams(Map<String, Object> params) {
		if (mType == OPEN_SCHOOL_GET_VCODE) {
			params.put("mobile", mMobile);
		} else if (mType == GET_NEAR_SCHOOL) {
			// The area is optional; the coordinates are sent only when neither of them is the
			// 10000 marker.
			if (mAreaCode != null) {
				params.put("area", mAreaCode);
			}
			// 10000 marks an invalid position
			if (mLongitude != 10000.0F
					&& mLatitude != 10000.0F) {
				params.put("lng", mLongitude);
				params.put("lat", mLatitude);
			}
		}
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
		if (mType == GET_NEAR_SCHOOL) {
			// Names and area codes go into two lists at the same index, so position i in each
			// describes the same school.
			JSONArray array = json.optJSONArray("data");
			schoolList = new ArrayList<String>();
			schoolCodeList = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);
				String id = object.optString("id");
				schoolList.add(object.optString("name"));
				schoolCodeList.add(object.optString("area"));
			}
		}
	}

	public ArrayList<String> getCurrentSchoolName() {
		return schoolList;
	}

	public ArrayList<String> getSchoolAreaCode() {
		return schoolCodeList;
	}

	@Override
	protected boolean handleError(int statCode, int errorCode, String message)
			throws Exception {
		// Only status 400 on a verification-code request is mapped: error 2 becomes 20010, 11
		// becomes 20011 and 12 becomes 20009; every other case returns true.
		if (statCode == 400) {
			if (mType == OPEN_SCHOOL_GET_VCODE) {
				switch (errorCode) {
				case 2:
					throw new XddException(20010);
				case 11:
					throw new XddException(20011);
				case 12:
					throw new XddException(20009);
				default:
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected boolean isGetParamsForPostMethodOnly() {
		return false;
	}
}

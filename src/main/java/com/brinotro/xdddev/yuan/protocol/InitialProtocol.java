/*
 * Fetches start-up data without authentication and turns the province list into three lookups:
 * province names in server order, each province's city-to-code map, and a reverse city-to-province
 * map. The cover list, when the reply has one, is stored through PictureDao rather than kept on
 * the object. The getters return the fields themselves, which stay empty until the request has
 * run.
 */
package com.brinotro.xdddev.yuan.protocol;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.PictureDao;
import com.brinotro.xdddev.yuan.entity.Picture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 初始数据：省份、城市及城市的区域编号；系统封面存入 PictureDao
 */
public class InitialProtocol extends JSONProtocol {

	private ArrayList<String> mProvinces = new ArrayList<String>();

	/** 省份 -> (城市 -> 区域编号) */
	private Map<String, Map<String, String>> mCityMap = new HashMap<String, Map<String, String>>();

	/** 城市 -> 省份 */
	private Map<String, String> mProvinceAndCity = new HashMap<String, String>();

	public InitialProtocol() {
		method = Method.GET;
		needAuth = false;
	}

	@Override
	protected String getURL() {
		return XddApp.SYSTEM_HOST + "initial";
	}

	@Override
	protected void getParams(Map<String, Object> params) {
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
		JSONArray provinces = json.getJSONObject("data").getJSONArray("provinces");
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject province = provinces.getJSONObject(i);
			String name = province.getString("name");
			JSONArray cities = province.getJSONArray("cities");
			// 保持服务器给出的城市顺序，第一个城市作为默认城市
			Map<String, String> cityCodes = new LinkedHashMap<String, String>();
			for (int j = 0; j < cities.length(); j++) {
				JSONObject city = cities.getJSONObject(j);
				cityCodes.put(city.getString("name"), city.getString("code"));
				// Cities are keyed by name alone, so a city name that appears under two provinces
				// maps to whichever province comes later.
				mProvinceAndCity.put(city.getString("name"), name);
			}
			mProvinces.add(name);
			// A province repeated in the reply is listed twice in mProvinces but keeps only its
			// last city map.
			mCityMap.put(name, cityCodes);
		}
		// 系统封面
		JSONArray covers = json.getJSONObject("data").optJSONArray("covers");
		// Without a covers array, saveCovers is not called at all.
		if (covers != null) {
			List<Picture> pictures = new ArrayList<Picture>();
			for (int i = 0; i < covers.length(); i++) {
				Picture p = new Picture();
				// Every cover must carry a url; one without it makes getString throw.
				p.url = covers.getJSONObject(i).getString("url");
				pictures.add(p);
			}
			PictureDao.saveCovers(pictures);
		}
	}

	public ArrayList<String> getProvince() {
		return mProvinces;
	}

	public Map<String, Map<String, String>> getCityMap() {
		return mCityMap;
	}

	public Map<String, String> getProvinceAndCityList() {
		return mProvinceAndCity;
	}
}

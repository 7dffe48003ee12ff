package com.brinotro.xdddev.yuan.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.brinotro.xdddev.yuan.XddApp;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 定位：优先用系统记下的最近位置，没有时等待一次新的定位（最多 POSITIONING_TIMEOUT 毫秒）。
 * 在工作线程中调用。
 */
public class AppLocationManager {

	public interface PositioningResultListener {
		/** 定位失败时经纬度都为 null；city 取不到时为 null */
		void onComplete(Float latitude, Float longitude, String city);
	}

	private static final long POSITIONING_TIMEOUT = 15000L;
	private static AppLocationManager sInstance;

	private AppLocationManager() {
	}

	public static synchronized AppLocationManager getInstance() {
		if (sInstance == null) {
			sInstance = new AppLocationManager();
		}
		return sInstance;
	}

	public void doPositioning(PositioningResultListener listener) {
		Location location = null;
		try {
			location = getLastKnownLocation();
			if (location == null) {
				location = waitForLocation();
			}
		} catch (SecurityException e) {
			LogUtils.e("AppLocationManager", "no location permission", e);
		} catch (InterruptedException e) {
			LogUtils.w("AppLocationManager", "positioning interrupted");
		}
		if (location == null) {
			listener.onComplete(null, null, null);
		} else {
			listener.onComplete((float) location.getLatitude(), (float) location.getLongitude(), getCity(location));
		}
	}

	private static LocationManager locationManager() {
		return (LocationManager) XddApp.context.getSystemService(Context.LOCATION_SERVICE);
	}

	private Location getLastKnownLocation() {
		LocationManager manager = locationManager();
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	private Location waitForLocation() throws InterruptedException {
		LocationManager manager = locationManager();
		List<String> providers = manager.getProviders(true);
		if (providers.isEmpty()) {
			return null;
		}
		final Location[] result = new Location[1];
		final CountDownLatch latch = new CountDownLatch(1);
		LocationListener l = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				result[0] = location;
				latch.countDown();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String provider : providers) {
			manager.requestLocationUpdates(provider, 0, 0, l, Looper.getMainLooper());
		}
		try {
			latch.await(POSITIONING_TIMEOUT, TimeUnit.MILLISECONDS);
		} finally {
			manager.removeUpdates(l);
		}
		return result[0];
	}

	private String getCity(Location location) {
		if (!Geocoder.isPresent()) {
			return null;
		}
		try {
			List<Address> list = new Geocoder(XddApp.context, Locale.CHINA)
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			return list == null || list.isEmpty() ? null : list.get(0).getLocality();
		} catch (Exception e) {
			LogUtils.w("AppLocationManager", "geocoder failed: " + e);
			return null;
		}
	}
}

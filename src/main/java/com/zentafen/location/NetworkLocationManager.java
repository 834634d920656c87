package com.zentafen.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * 网络定位：接收 Android LocationManager 的 network 定位结果，转交给 YcLocationListener。
 */
public class NetworkLocationManager extends BaseLocationManager {

	private static final long TIME = 3 * 60 * 1000;// 默认更新间隔（ms）
	private static final float DISTANCE = 30;// 默认更新距离（m）
	private LocationManager mLocationManager;
	private YcLocationListener listener;

	public NetworkLocationManager(Context context, YcLocationListener listener) {
		this.listener = listener;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIME, DISTANCE, this);
	}

	@Override
	public void updateRequestLocationUpdates(long time, float distance) {
		mLocationManager.removeUpdates(this);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time, distance, this);
	}

	public void destroy() {
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (null != listener && null != location) {
			listener.onLocationChanged(new ZentafenLocation(location));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (null != listener) {
			listener.onStatusChanged(provider, status, extras);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (null != listener) {
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (null != listener) {
			listener.onProviderDisabled(provider);
		}
	}
}

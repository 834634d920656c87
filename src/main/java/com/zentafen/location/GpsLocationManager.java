/*
 * Subscribes to one platform location provider as soon as it is constructed. Each platform fix is
 * wrapped in a ZentafenLocation and forwarded to the YcLocationListener, and status and provider
 * on/off events are forwarded unchanged. The provider name and default distance come from the
 * protected constructor, which is how the network variant reuses this class. The subscription
 * stays active until destroy removes it, and updateRequestLocationUpdates can replace the interval
 * and distance in between.
 */
package com.zentafen.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * GPS 定位：接收 Android LocationManager 的 gps 定位结果，转交给 YcLocationListener。
 * NetworkLocationManager 以 network 来源复用它。
 */
public class GpsLocationManager extends BaseLocationManager {

	/**
	 * 3 * 60 * 1000 = 180000 ms, so the platform is asked for at most one fix about every three
	 * minutes.
	 */
	private static final long TIME = 3 * 60 * 1000;// 默认更新间隔（ms）
	private LocationManager mLocationManager;
	private YcLocationListener listener;
	private String provider;

	public GpsLocationManager(Context context, YcLocationListener listener) {
		// The public constructor fixes the source to GPS with a 10 m minimum move between fixes.
		this(context, listener, LocationManager.GPS_PROVIDER, 10);
	}

	/** distance：默认更新距离（m） */
	protected GpsLocationManager(Context context, YcLocationListener listener, String provider, float distance) {
		this.listener = listener;
		this.provider = provider;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mLocationManager.requestLocationUpdates(provider, TIME, distance, this);
	}

	@Override
	public void updateRequestLocationUpdates(long time, float distance) {
		// The old request is removed before re-registering, so this listener holds only one
		// request, with the new time and distance.
		mLocationManager.removeUpdates(this);
		mLocationManager.requestLocationUpdates(provider, time, distance, this);
	}

	/**
	 * After this call the platform stops delivering fixes to this object, and the forwarding
	 * methods below are no longer called.
	 */
	public void destroy() {
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null listener or a null fix is dropped silently. Otherwise the listener receives a
		// fresh copy, not the platform's Location object.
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

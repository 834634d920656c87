/*
 * Stand-in for the mapabc map SDK's location proxy (outside code, not available here). It hands
 * every call on to Android's LocationManager: the providers it lists are Android's, and updates
 * come from Android's providers.
 */
package com.mapabc.mapapi.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

public class LocationManagerProxy {
	private final LocationManager locationManager;

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context, String key) {
		return new LocationManagerProxy(context);
	}

	public List<String> getProviders(boolean enabledOnly) {
		return locationManager.getProviders(enabledOnly);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		locationManager.removeUpdates(listener);
	}
}

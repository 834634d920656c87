/* Stand-in for the mapabc location SDK (skeleton, to be completed). */
package com.mapabc.mapapi.location;

import android.content.Context;
import android.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
	public static LocationManagerProxy getInstance(Context context, String key) {
		return new LocationManagerProxy();
	}

	public List<String> getProviders(boolean enabledOnly) {
		return new ArrayList<String>();
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
	}

	public void removeUpdates(LocationListener listener) {
	}
}

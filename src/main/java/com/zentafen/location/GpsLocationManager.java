package com.zentafen.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/* skeleton, to be completed */
public class GpsLocationManager extends BaseLocationManager {

	public GpsLocationManager(Context context, YcLocationListener listener) {
	}

	@Override
	public void updateRequestLocationUpdates(long time, float distance) {
	}

	public void destroy() {
	}

	@Override
	public void onLocationChanged(Location location) {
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
}

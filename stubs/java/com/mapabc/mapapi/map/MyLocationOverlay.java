/* Stand-in for the mapabc map SDK (skeleton, to be completed). */
package com.mapabc.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;

import com.mapabc.mapapi.core.GeoPoint;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
	}

	public void onLocationChanged(Location location) {
	}

	public GeoPoint getMyLocation() {
		return null;
	}

	public boolean dispatchTap() {
		return false;
	}
}

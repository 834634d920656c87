/*
 * Stand-in for the mapabc map SDK (outside code, not available here): keeps the last fix given to
 * onLocationChanged, draws it through drawMyLocation, and calls dispatchTap when a tap falls within
 * 24 px of it.
 */
package com.mapabc.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.mapabc.mapapi.core.GeoPoint;

public class MyLocationOverlay extends Overlay {
	private Location lastFix;
	private GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	/** 默认画一个蓝点。 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF3377DD);
		canvas.drawCircle(p.x, p.y, 10, paint);
	}

	public void onLocationChanged(Location location) {
		lastFix = location;
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	public boolean dispatchTap() {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow && myLocation != null) {
			drawMyLocation(canvas, mapView, lastFix, myLocation, lastFix.getTime());
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (myLocation == null) {
			return false;
		}
		Point tap = mapView.getProjection().toPixels(p, null);
		Point me = mapView.getProjection().toPixels(myLocation, null);
		return Math.abs(tap.x - me.x) <= 24 && Math.abs(tap.y - me.y) <= 24 && dispatchTap();
	}
}

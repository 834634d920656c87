/* Stand-in for the mapabc map SDK (outside code, not available here): a layer a MapView draws and offers taps to. */
package com.mapabc.mapapi.map;

import android.graphics.Canvas;

import com.mapabc.mapapi.core.GeoPoint;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** 点击地图时由 MapView 调用（最上层先），返回 true 表示已处理。 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

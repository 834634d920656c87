/* Stand-in for the mapabc map SDK (outside code, not available here): moves and zooms its MapView. */
package com.mapabc.mapapi.map;

import com.mapabc.mapapi.core.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	/** 替身不做动画，直接移到该点。 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public int setZoom(int level) {
		mapView.moveTo(mapView.getMapCenter(), level);
		return mapView.getZoomLevel();
	}
}

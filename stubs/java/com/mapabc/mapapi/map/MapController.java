/* Stand-in for the mapabc map SDK (skeleton, to be completed). */
package com.mapabc.mapapi.map;

import com.mapabc.mapapi.core.GeoPoint;

public class MapController {
	public void setCenter(GeoPoint point) {
	}

	public void animateTo(GeoPoint point) {
	}

	public int setZoom(int level) {
		return level;
	}
}

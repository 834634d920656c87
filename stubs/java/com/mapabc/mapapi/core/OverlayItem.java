/* Stand-in for the mapabc map SDK (skeleton, to be completed). */
package com.mapabc.mapapi.core;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	public OverlayItem(GeoPoint point, String title, String snippet) {
	}

	public GeoPoint getPoint() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public String getSnippet() {
		return null;
	}

	public void setMarker(Drawable marker) {
	}

	public Drawable getMarker(int stateBitset) {
		return null;
	}
}

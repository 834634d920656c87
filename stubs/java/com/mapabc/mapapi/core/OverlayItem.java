/* Stand-in for the mapabc map SDK (outside code, not available here): one point on the map with a title, a snippet and an optional marker. */
package com.mapabc.mapapi.core;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** 本替身不区分状态：返回 setMarker 设置的图标，未设置时为 null（由覆盖层使用默认图标）。 */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}

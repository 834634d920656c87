/* Stand-in for the mapabc map SDK (skeleton, to be completed). */
package com.mapabc.mapapi.map;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.mapabc.mapapi.core.GeoPoint;
import com.mapabc.mapapi.core.OverlayItem;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay<?> overlay, OverlayItem newFocus);
	}

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		return marker;
	}

	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
	}

	public final Item getItem(int position) {
		return null;
	}

	public void setFocus(Item item) {
	}

	protected void setLastFocusedIndex(int index) {
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}

/*
 * Stand-in for the mapabc map SDK (outside code, not available here): a layer of items. populate()
 * copies size()/createItem(i) into the item list; draw puts each item's marker (or the default
 * marker) at the item's projected point; a tap inside a marker's bounds, the last drawn first, goes
 * to onTap(index). setFocus tells the OnFocusChangeListener when the focus moves to another item.
 */
package com.mapabc.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.mapabc.mapapi.core.GeoPoint;
import com.mapabc.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay<?> overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focused;
	private OnFocusChangeListener focusListener;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** 把图标的边界设成以底边中点为原点：(-w/2, -h, w/2, 0)。 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	/** 图标按其边界画在 (x, y) 处；替身不画阴影。 */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		if (shadow || drawable == null) {
			return;
		}
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public void setFocus(Item item) {
		if (item != focused) {
			focused = item;
			if (focusListener != null) {
				focusListener.onFocusChanged(this, item);
			}
		}
	}

	/** -1 或越界清除焦点（不通知监听器）。 */
	protected void setLastFocusedIndex(int index) {
		focused = index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		focusListener = listener;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable d = item.getMarker(0);
		return d != null ? d : defaultMarker;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable d = markerOf(items.get(i));
			Point at = projection.toPixels(items.get(i).getPoint(), null);
			if (d != null && d.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		for (Item item : items) {
			Point at = projection.toPixels(item.getPoint(), null);
			drawAt(canvas, markerOf(item), at.x, at.y, shadow);
		}
	}
}

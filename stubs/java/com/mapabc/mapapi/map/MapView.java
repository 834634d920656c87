/*
 * Stand-in for the mapabc map SDK (outside code, not available here). No tiles: a light background
 * with a faint grid, the overlays drawn over it with a linear projection around the centre (zoom z:
 * 256 * 2^z pixels per 360 degrees of longitude, latitude scaled by 1 / cos(latitude); zoom 15 gives
 * about 2.5 km across 720 px at Beijing), child views placed at their MapView.LayoutParams point,
 * and a tap (ACTION_UP) offered to the overlays, topmost first.
 */
package com.mapabc.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mapabc.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Paint gridPaint = new Paint();
	private GeoPoint center = new GeoPoint(39908700, 116397500);
	private int zoom = 15;

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double scale = pixelsPerDegree();
			out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * scale);
			// Latitude uses only the centre's cosine, so the map stretches more the farther a
			// point lies north or south of the centre, whereas a Mercator map such as the real
			// SDK's scales each latitude by its own factor.
			out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * scale / cosLat());
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gridPaint.setColor(0xFFDDE3D6);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	GeoPoint getMapCenter() {
		return center;
	}

	int getZoomLevel() {
		return zoom;
	}

	void moveTo(GeoPoint point, int level) {
		center = point;
		zoom = Math.max(3, Math.min(19, level));
		requestLayout();
		invalidate();
	}

	private double pixelsPerDegree() {
		return 256.0 * (1 << zoom) / 360.0;
	}

	private double cosLat() {
		return Math.cos(Math.toRadians(center.getLatitudeE6() / 1E6));
	}

	/** 屏幕像素到地图点，toPixels 的反算。 */
	GeoPoint fromPixels(float x, float y) {
		double scale = pixelsPerDegree();
		double lon = center.getLongitudeE6() / 1E6 + (x - getWidth() / 2) / scale;
		double lat = center.getLatitudeE6() / 1E6 - (y - getHeight() / 2) * cosLat() / scale;
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
		for (int x = 0; x < getWidth(); x += 64) {
			canvas.drawLine(x, 0, x, getHeight(), gridPaint);
		}
		for (int y = 0; y < getHeight(); y += 64) {
			canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
		// 与原 SDK 相同：先画各层阴影，再画各层本身
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, true);
		}
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a lifted finger is handled, so a drag acts as a tap where it ends and the map never
		// pans, whereas the real map view scrolls on drag.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels(event.getX(), event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
			invalidate();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** 子 view 的底边中点放在 point 的像素位置加 (x, y) 处；point 为 null 时以左上角为原点。 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			Point p = lp.point == null ? new Point(w / 2, h) : projection.toPixels(lp.point, null);
			int left = p.x + lp.x - w / 2;
			int top = p.y + lp.y - h;
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.BOTTOM_CENTER);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/** 本替身只按底边中点对齐。 */
		public static final int BOTTOM_CENTER = 81;
		public int x;
		public int y;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
		}

		LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
	}
}

/*
 * Map overlay backed by a list of items that share one marker drawable, with an optional tap
 * callback. Callers add, remove or clear items, and each change calls populate so the base overlay
 * re-reads size and createItem. A tap focuses the tapped item and passes it to the callback.
 */
package com.zentafen.taxi.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.mapabc.mapapi.core.OverlayItem;
import com.mapabc.mapapi.map.ItemizedOverlay;
import com.mapabc.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.List;

public class OverItemPoint extends ItemizedOverlay<OverlayItem>{
	
	/**
	 * item点的点击事件
	 */
	public interface ClickCallBack{
		public void click(OverlayItem overlayItem);
	}

	private List<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private Drawable marker;
	private Context mContext;
	private ClickCallBack mClickCallBack;

	public OverItemPoint(Drawable marker, Context context) {
		super(boundCenterBottom(marker));
		this.marker=marker;
		mContext=context;
		populate();
	}

	public OverItemPoint(Drawable marker,Context context,ClickCallBack cCallBack) {
		super(boundCenterBottom(marker));
		this.marker=marker;
		mContext=context;
		mClickCallBack=cCallBack;
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapview, boolean shadow) {

		super.draw(canvas, mapview, shadow);

	}

	@Override
	protected OverlayItem createItem(int i) {
		// The index comes from the base overlay and stays below size() because every list change
		// is followed by populate.
		return  overlays.get(i);
	}
	
	@Override
	public int size() {
		return overlays.size();
	}
	
	@Override
	protected boolean onTap(int i) {
		OverlayItem item = overlays.get(i);
		setFocus(overlays.get(i));
		// 无回调的构造方式不设置 mClickCallBack
		if (mClickCallBack != null)
			mClickCallBack.click(item);
		return true;
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		populate();
	}

	public void removeOverlay(OverlayItem overlay) {
		// An item that is not in the list leaves it unchanged, and populate still runs.
		overlays.remove(overlay);
		populate();
	}
	
	public void removeOverlayAll() {
		overlays.clear();
		populate();
	}
}

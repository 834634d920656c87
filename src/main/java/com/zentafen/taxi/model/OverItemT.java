/*
 * Shows a list of CarModel records as map markers, plus one popup label for the focused marker.
 * refreshData turns each car's position into a GeoPoint and builds an HTML snippet. populate then
 * makes the overlay re-read its items through size and createItem. A tap sets focus, which reaches
 * onFocusChanged through the listener registered in the constructor. That method moves the shared
 * popup TextView to the item's point, fills it with the snippet and shows it, and then the tap
 * listener is told.
 */
package com.zentafen.taxi.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mapabc.mapapi.core.GeoPoint;
import com.mapabc.mapapi.core.OverlayItem;
import com.mapabc.mapapi.map.ItemizedOverlay;
import com.mapabc.mapapi.map.MapController;
import com.mapabc.mapapi.map.MapView;
import com.mapabc.mapapi.map.Projection;
import com.zentafen.taxi.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class OverItemT extends ItemizedOverlay<OverlayItem> implements
		ItemizedOverlay.OnFocusChangeListener {
	private static final String TAG = OverlayItem.class.getSimpleName();
	private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
	private Drawable marker;
	private Context mContext;
	private int layout_x = 0;
	private int layout_y = 60;
	private PopupViewTapListener tapListener;
	private Drawable itemDrawable;
	private Drawable itemselectDrawable;
	private List<CarModel> list;
	private MapView mMapView;
	private MapController mMapController;
	private TextView mPopupView;
	private OverlayItem selectItem;
	private GeoPoint point;

	private OverlayItem lastItem;

	public void setItemselectDrawable(Drawable itemselectDrawable) {
		this.itemselectDrawable = itemselectDrawable;
	}

	public void setTapListener(PopupViewTapListener tapListener) {
		this.tapListener = tapListener;
	}

	public OverItemT(Drawable marker, Context context, List<CarModel> list,
			PopupViewTapListener listener, MapView mapview,
			TextView popupTextView, MapController mapController) {
		super(boundCenterBottom(marker));

	
		this.marker = marker;
		this.mContext = context;
		this.tapListener = listener;
		itemDrawable = marker;
		itemselectDrawable = marker;	
		mMapView=mapview;
		mMapController=mapController;
		mPopupView=popupTextView;
		this.list=list;
		// A negative y lifts the popup by one marker height, so it sits above the icon instead of
		// covering it.
		layout_y=-itemDrawable.getBounds().height();//处理点击图标，标签显示位置问题 
		setOnFocusChangeListener(this);
		refreshData(list);
	}

	/**
	 * Rebuilds every item from the given list, and a null or empty list clears the overlay.
	 * Coordinates are decimal strings that Float.parseFloat must accept, scaled to microdegrees;
	 * for example, latitude "30.5" becomes 30500000.
	 */
	public void refreshData(List<CarModel> list) {
		GeoList.clear();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				CarModel cmodel = list.get(i);
				CarModel.Position pos = cmodel.getPosition();
				float mlat = Float.parseFloat(pos.getmLat());
				float mLon = Float.parseFloat(pos.getmLon());
				GeoPoint point = new GeoPoint((int) (mlat * 1E6),
						(int) (mLon * 1E6));
				String plate = cmodel.getPlate();
				// Plates of four or more characters keep the first four and are masked, so
				// "ABCD123" becomes "ABCD**"; shorter plates are shown whole.
				if (!TextUtils.isEmpty(plate) && plate.length() >= 4) {
					plate = plate.substring(0, 4) + "**";
				}
				String name = cmodel.getName();
				if (!TextUtils.isEmpty(name)) {
					// Keeps only the first character of the name, followed by the honorific 师傅.
					name = name.substring(0, 1) + "师傅";
				}
				// The <br/> puts the company on a second line once onFocusChanged renders the
				// snippet with Html.fromHtml.
				String snippet = String.format("%s %s<br/>%s", name, plate,
						cmodel.getCompany());
				OverlayItem item = new OverlayItem(point, "", snippet);
				GeoList.add(item);
			}
		}
		// Must follow any change to GeoList so the overlay re-reads the items and their count.
		populate();
	}


	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView,
			boolean shdow) {
		// Always passes false for shadow, whatever the caller asks. Each title is then drawn 30 px
		// left of and 25 px above its projected point.
		super.draw(canvas, mapView, false);
		Projection projection = mapView.getProjection();
		for (int i = 0; i < size(); i++) {
			OverlayItem item = getItem(i);
			String title = item.getTitle();
			/**
			 * 这里处理样式
			 */
			Point pt = projection.toPixels(item.getPoint(), null);
			Paint paintText = new Paint();
			paintText.setColor(Color.BLACK);
			paintText.setTextSize(15);
			canvas.drawText(title, pt.x - 30, pt.y - 25, paintText);
		}
		boundCenterBottom(marker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return GeoList.get(i);
	}

	@Override
	public int size() {
		return GeoList.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = GeoList.get(index);
		this.setFocus(item);
		tapListener.onPopupViewTap();
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return super.onTap(p, mapView);
	}

	@Override
	public void onFocusChanged(ItemizedOverlay<?> overlay, OverlayItem newFocus) {
		Logger.d(TAG, "item focus changed!");
		// A null focus is ignored, so the popup keeps its last position and visibility.
		if (newFocus != null) {
			Logger.d(TAG,
					"centerY : " + itemDrawable.getBounds().centerY()
							+ "; centerX :"
							+ itemDrawable.getBounds().centerX());
			Logger.d(TAG, " height : " + itemDrawable.getBounds().height());

			// The cast requires the popup view to carry MapView.LayoutParams, which means it must
			// have been added to the map view.
			MapView.LayoutParams params = (MapView.LayoutParams) mPopupView
					.getLayoutParams();
			params.x = layout_x;
			params.y = layout_y;
			point = newFocus.getPoint();
			params.point = point;
			mPopupView.setText(Html.fromHtml(newFocus.getSnippet()));
			mMapView.updateViewLayout(mPopupView, params);
			mPopupView.setVisibility(View.VISIBLE);
			selectItem=newFocus;
		}
	}

	public interface PopupViewTapListener {
		void onPopupViewTap();
	}

}

/*
 * Location overlay that draws a custom bitmap at the device position, passes plausible fixes on to
 * a callback, and shows an address label on tap. The map size is captured on the first draw, and
 * each draw projects the location into a reused Point. onLocationChanged filters fixes before
 * updating the base overlay. dispatchTap moves a caller-supplied TextView to the current location
 * and shows the stored address in it.
 */
package com.zentafen.taxi.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mapabc.mapapi.core.GeoPoint;
import com.mapabc.mapapi.map.MapController;
import com.mapabc.mapapi.map.MapView;
import com.mapabc.mapapi.map.MyLocationOverlay;
import com.mapabc.mapapi.map.Projection;
import com.zentafen.taxi.util.Logger;

public class MyLocationOverLayPoint extends MyLocationOverlay{

	private static final String  TAG=MyLocationOverLayPoint.class.getSimpleName();
	
	private ICallBack mICallBack;
	
	private int width;
	private int height;
	/**
	 * Reused by every draw so the projection writes into it instead of allocating a new Point.
	 */
	private Point current = new Point();
	private Bitmap marker;
	private MapView mMapview;
	private MapController mMapController;

	private TextView mPopupView;
	
	/**
	 * Offsets copied into the popup's layout params in dispatchTap.
	 */
	private int layout_y=-10;
	private int layout_x=0;
	private String currentAddress;

	private Context mContext;
	/**
	 * 真实商用图标
	 * @param context
	 * @param mapView
	 * @param resourceId
	 */
	public MyLocationOverLayPoint(Context context, MapView mapView,int resourceId) {
		super(context, mapView);
		mContext=context;
		mMapview=mapView;
		mMapController=mapView.getController();
		// Drawn in drawMyLocation in place of the base overlay's own location drawing.
		marker = BitmapFactory.decodeResource(context.getResources(), resourceId);
	}
	
	public MyLocationOverLayPoint(Context context, MapView mapView,int resourceId,TextView mPopupView,String address) {
		super(context, mapView);
		mContext=context;
		mMapview=mapView;
		mMapController=mapView.getController();
		marker = BitmapFactory.decodeResource(context.getResources(), resourceId);
		this.mPopupView=mPopupView;
		// The popup is made visible as soon as this constructor runs.
		this.mPopupView.setVisibility(View.VISIBLE);
		currentAddress=address;
	}
		

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) { 
		// 取得MapView大小  
		if (0 == height) { 
			height = mapView.getHeight(); 
			width = mapView.getWidth(); 
		} 
		
		// 取得MapView Projection
		Projection projection = mapView.getProjection();
		 // 将定位点转换为屏幕坐标   
		projection.toPixels(myLocation, current); 
		
		if(marker!=null){
			// Subtracting half the bitmap size centres it on the point: a 40x40 marker at
			// (200,300) is drawn from (180,280).
			canvas.drawBitmap(marker, current.x-(marker.getWidth()/2), current.y-(marker.getHeight()/2), null);
		}
	}

	@Override
	public void onLocationChanged(Location location) { 
		// A fix is used only when both latitude and longitude are above 1, so a (0,0) fix neither
		// moves the overlay nor reaches the callback.
		if(null!=location&&location.getLatitude()>1&&location.getLongitude()>1){
			super.onLocationChanged(location); 
			if (null != mICallBack)  
			mICallBack.onLocationChanage(location);  
		}
	}  

	public void setMyLocationOverLayCallBack(ICallBack iclick) {  
		mICallBack = iclick;  
	} 
	
	public static interface ICallBack {  
		public void onLocationChanage(Location location);  
	}

	@Override
	public boolean dispatchTap() {
		if(!TextUtils.isEmpty(currentAddress)){
			// Reached only with a non-empty address; the popup must come from the second
			// constructor and carry MapView.LayoutParams for this cast.
			MapView.LayoutParams lp=(MapView.LayoutParams)mPopupView.getLayoutParams();
			lp.x=layout_x;
			lp.y=layout_y;
			lp.point=getMyLocation();
			mPopupView.setText(currentAddress);
			mPopupView.setPadding(10, 14, 10, 30);
			mMapview.updateViewLayout(mPopupView,lp);
			mPopupView.setVisibility(View.VISIBLE);
		}
		// The tap is consumed whether or not a label was shown.
		return true;
	}

	@Override
	public boolean onTap(GeoPoint arg0, MapView arg1) {
		Logger.e(TAG, "+++++++===========");
		return super.onTap(arg0, arg1);
	}

	public void setCurrentAddress(String currentAddress) {
		this.currentAddress = currentAddress;
	}
	
	
}

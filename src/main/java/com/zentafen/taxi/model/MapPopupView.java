/*
 * Map overlay that holds at most one item and draws a text label as that item's marker, placed
 * just above a map icon. addOverlay renders an inflated TextView into a bitmap, wraps it in a
 * drawable positioned over the icon and stores a new item at the given point. size and createItem
 * expose that single item to the base overlay, populate makes it re-read them, and dismiss clears
 * the item. A tap on the item is forwarded to the PopupViewTapListener.
 */
package com.zentafen.taxi.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapabc.mapapi.core.OverlayItem;
import com.mapabc.mapapi.map.ItemizedOverlay;
import com.mapabc.mapapi.map.MapView;
import com.mapabc.mapapi.map.Projection;
import com.zentafen.taxi.R;

/**
 * 地图popup层
 */
public class MapPopupView extends ItemizedOverlay<OverlayItem> {

	
	public interface PopupViewTapListener{
		public void onPopupViewTap();
	}
	
	Context mContext; // 上下文
	OverlayItem mOverlayItem; // 覆盖物
	TextView mPopupView;	// popup view
	Paint mPaint;			//画笔
	int mIconHeight;		// 图标高度
	PopupViewTapListener listener;
	
	public MapPopupView(Context context,Drawable defaultMarker){
		super(boundCenterBottom(defaultMarker));
		mContext = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopupView = (TextView)inflater.inflate(R.layout.popupview, null);
		// 无父布局时 inflate 出的 view 没有 LayoutParams，第二次 setText 时 TextView 读取它会抛空指针
		mPopupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// Used in addOverlay to lift the label clear of the icon.
		mIconHeight = defaultMarker.getIntrinsicHeight();	
		populate();
	}
	
	public void setPopupViewListener(PopupViewTapListener listener){
		this.listener = listener;
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		// The index is ignored because size never reports more than one item.
		return mOverlayItem;
	}

	@Override
	public int size() {
		return mOverlayItem == null ? 0 : 1;
	}
	
	
	public void addOverlay(OverlayItem item,String address,String perAssess){
		if(item != null){
			mPopupView.setDrawingCacheEnabled(true);
			mPopupView.setText( perAssess);
			// UNSPECIFIED specs let the label take its text's natural size before layout and
			// capture into the drawing cache.
			mPopupView .measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)); 
			mPopupView.layout(0, 0,
			          mPopupView.getMeasuredWidth(),
			          mPopupView.getMeasuredHeight());
			mPopupView.buildDrawingCache();
			Bitmap mBitmap = mPopupView.getDrawingCache();
			Drawable d = new BitmapDrawable(mBitmap);
			// Centres the bitmap horizontally on the point and puts its bottom edge mIconHeight
			// above it; a 100x40 bitmap with a 30 px icon gets bounds (-50,-70,50,-30).
			d.setBounds(-mBitmap.getWidth()/2, -mBitmap.getHeight()-mIconHeight, mBitmap.getWidth()/2, -mIconHeight);
			// A new item is built at the given item's point with empty title and snippet,
			// replacing any earlier one.
			mOverlayItem = new OverlayItem(item.getPoint(),"","");
			mOverlayItem.setMarker(d);
			populate();
		}
	}
	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		if(mOverlayItem!=null){
			Projection projection = mapView.getProjection();
			Point point = projection.toPixels(mOverlayItem.getPoint(), null);
			// Draws the label at the projected pixel position with no shadow, whatever the shadow
			// argument is.
			drawAt(canvas, mOverlayItem.getMarker(0), point.x, point.y, false);
		}
	}
	
	public void dismiss(){
		mOverlayItem = null;
		// Turning the cache off releases the captured label bitmap.
		mPopupView.setDrawingCacheEnabled(false);
		// Resets the last focused index, since the only item is gone.
		setLastFocusedIndex(-1);
		populate();
	}
	
	@Override
	protected boolean onTap(int i) {
		// The listener must be set through setPopupViewListener before a tap arrives; the tap is
		// always consumed.
		listener.onPopupViewTap();
		return true;
	}
}

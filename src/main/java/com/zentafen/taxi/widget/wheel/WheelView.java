/*
 * Draws a vertical picker. onDraw paints a highlighted band across the centre row and the
 * adapter's texts around currentItem, shifted by offset. onTouchEvent turns the finger's travel
 * since ACTION_DOWN into a scroll position, clamps it to the item range, rounds it to the nearest
 * item and keeps the remainder in offset. On release offset is cleared, so the wheel snaps to that
 * item. Listeners are told once when a drag starts moving and once when it ends.
 */
package com.zentafen.taxi.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮：显示适配器中的几行，中间一行为当前项；上下拖动滚动，松手后停在最近的一项。
 */
public class WheelView extends View {
	/**
	 * onMeasure asks for itemHeight times this many rows.
	 */
	private static final int VISIBLE_ITEMS = 3;

	private ArrayWheelAdapter adapter;
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private int currentItem = 0;
	private int itemHeight;
	// 拖动中当前项相对中间行的偏移（像素）
	private float offset = 0;

	private float downY;
	private int downItem;
	private boolean scrolling = false;

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint valPaint = new Paint();

	public WheelView(Context context) {
		super(context);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Each row is twice the 18sp text size tall.
		itemHeight = (int) (textSize * 2);
		valPaint.setColor(0xffffd34d);
		setBackgroundColor(0xfff2f2f2);
	}

	public void setAdapter(ArrayWheelAdapter adapter) {
		this.adapter = adapter;
		refreshView();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 重新读取适配器：回到第 0 项并重绘 */
	public void refreshView() {
		// Resetting to item 0 matters because a new adapter may have fewer items than the old
		// current index.
		currentItem = 0;
		offset = 0;
		invalidate();
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This is the top of the centre row. The view may be taller or shorter than three rows,
		// because onMeasure only suggests that height.
		float centerTop = (getHeight() - itemHeight) / 2f;
		canvas.drawRect(0, centerTop, getWidth(), centerTop + itemHeight, valPaint);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Gives the distance from a row's top to the baseline that centres the glyphs. Since
		// ascent is negative, half the row height minus half of (ascent + descent) puts the middle
		// of the text at the middle of the row.
		float baseline = itemHeight / 2f - (fm.ascent + fm.descent) / 2f;
		// For three visible rows this is 2, so one extra row is drawn beyond each edge and text
		// sliding in during a drag is already painted. getItem returns null outside the range, and
		// those rows are skipped.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			String text = adapter == null ? null : adapter.getItem(i);
			if (text == null)
				continue;
			textPaint.setColor(i == currentItem ? Color.BLACK : Color.GRAY);
			float top = centerTop + (i - currentItem) * itemHeight + offset;
			canvas.drawText(text, getWidth() / 2f, top + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An empty wheel returns false, so the gesture can go to other views.
		if (getCount() == 0)
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			downItem = currentItem;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - downY;
			if (!scrolling && dy != 0) {
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingStarted(this);
			}
			// 向上拖动（dy < 0）显示后面的项
			float pos = downItem * itemHeight - dy;
			// pos is the scroll position in pixels from item 0. For example, itemHeight 100,
			// downItem 2 and a 130 px upward drag give pos 330, currentItem 3 and offset -30, so
			// the current row is drawn 30 px above centre.
			pos = Math.max(0, Math.min(pos, (getCount() - 1) * itemHeight));
			currentItem = Math.round(pos / itemHeight);
			// After rounding, offset stays within half a row either way of the current item.
			offset = currentItem * itemHeight - pos;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 停在最近的一项
			offset = 0;
			invalidate();
			// Only a drag that actually moved reports that it finished, so a plain tap sends
			// neither event.
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingFinished(this);
			}
			break;
		}
		// Returning true for every event on a non-empty wheel keeps the move and up events of the
		// gesture coming here.
		return true;
	}
}

/*
 * Draws a ring-shaped progress indicator sized to the view. It first draws a light gray full
 * circle, then an arc in the configured colour that sweeps progress/max of 360 degrees clockwise
 * from twelve o'clock. The constructor reads the attributes once and fixes max, fill mode, stroke
 * width, colour and inner gap. setMainProgress updates progress and requests a redraw.
 */
package com.zentafen.taxi.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zentafen.taxi.R;

/**
 * 圆形进度：底圈加上 progress/max 的弧（fill 为 true 时画实心扇形）。
 */
public class CircleProgress extends View {

	private int max;
	private int progress;
	private boolean fill;
	private int paintWidth;
	private int paintColor;
	private int insideInterval;
	/**
	 * oval is reused on every draw and reset at the start of onDraw, because fill mode shrinks it
	 * in place.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
		max = a.getInteger(R.styleable.CircleProgressBar_max, 100);
		fill = a.getBoolean(R.styleable.CircleProgressBar_fill, false);
		paintWidth = a.getDimensionPixelSize(R.styleable.CircleProgressBar_Paint_Width, 10);
		paintColor = a.getColor(R.styleable.CircleProgressBar_Paint_Color, Color.YELLOW);
		insideInterval = a.getDimensionPixelSize(R.styleable.CircleProgressBar_Inside_Interval, 0);
		a.recycle();
	}

	public void setMainProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Moving the oval in by half the stroke width keeps the stroke's outer edge inside the
		// view bounds.
		float half = paintWidth / 2f;
		oval.set(half, half, getWidth() - half, getHeight() - half);
		// 底圈
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(paintWidth);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		// 进度，从12点方向顺时针
		paint.setColor(paintColor);
		// A max of zero or less draws no arc instead of dividing by zero. For example, progress 25
		// of max 100 sweeps 90 degrees.
		float sweep = max > 0 ? 360f * progress / max : 0;
		if (fill) {
			// With width 10 and gap 4, the oval moves from 5 px to 14 px inside the view edge, so
			// the wedge starts 4 px inside the ring's inner edge at 10 px.
			oval.inset(half + insideInterval, half + insideInterval);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(oval, -90, sweep, true, paint);
		} else {
			canvas.drawArc(oval, -90, sweep, false, paint);
		}
	}
}

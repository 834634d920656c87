package com.zentafen.taxi.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/* skeleton, to be completed */
public class CircleProgress extends View {
	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMainProgress(int progress) {
	}
}

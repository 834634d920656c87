package com.zentafen.taxi.widget.wheel;

import android.content.Context;
import android.view.View;

/* skeleton, to be completed */
public class WheelView extends View {
	public WheelView(Context context) {
		super(context);
	}

	public void setAdapter(ArrayWheelAdapter adapter) {
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
	}

	public int getCurrentItem() {
		return 0;
	}

	public void refreshView() {
	}
}

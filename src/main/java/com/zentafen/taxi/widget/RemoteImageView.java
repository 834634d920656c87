package com.zentafen.taxi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/* skeleton, to be completed */
public class RemoteImageView extends ImageView {
	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImage(int resId) {
	}

	public void setImageUrl(String url) {
	}
}

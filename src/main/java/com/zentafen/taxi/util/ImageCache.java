/*
 * Holds bitmaps keyed by URL in the framework's LruCache, with a default capacity of 20, and logs
 * running hit and miss counts.
 */
package com.zentafen.taxi.util;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

public class ImageCache extends LruCache<String, Bitmap> {
	private static final String TAG = ImageCache.class.getSimpleName();
	private static final int DEFAULT_CAPACITY = 20; // default LruCache size
	private int cache =0;
	private int nocache = 0;
	public ImageCache(int maxSize) {
		super(maxSize);
	}

	public ImageCache() {
		this(DEFAULT_CAPACITY);
	}

	/**
	 * Counts a hit or a miss from a first lookup, then returns the result of a second lookup.
	 */
	public boolean isCached(String url) {
		if(get(url)!=null){
			cache++;
			 Log.i(TAG,"yes cached ! " + cache);
		}else{
			nocache++;
			Log.i(TAG,"no cached !" + nocache);
		}
		return get(url) != null;
	}

}

/*
 * Shows an image fetched from a URL. setImageUrl first shows the default image, then uses a bitmap
 * from a cache shared by all instances if one is there. Otherwise it starts an ImageTask that
 * downloads and decodes the image off the main thread. onPostExecute stores the result in the
 * cache and shows it only if the view still wants that URL.
 */
package com.zentafen.taxi.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.util.ImageCache;
import com.zentafen.taxi.util.Logger;

import java.io.InputStream;

/**
 * 显示网络图片的 ImageView：先显示默认图，在后台线程下载图片，放进共用的 ImageCache 后显示。
 */
public class RemoteImageView extends ImageView {
	private static final String TAG = "RemoteImageView";
	/**
	 * This field is static, so every instance shares one cache, and a bitmap downloaded for one
	 * view is reused by any other view with the same URL.
	 */
	private static final ImageCache imageCache = new ImageCache();

	private int defaultImage;
	private String url;

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImage(int resId) {
		defaultImage = resId;
	}

	public void setImageUrl(String url) {
		this.url = url;
		// When a default is set, it replaces the previous picture at once, so a reused view does
		// not keep showing an old image while the new one loads.
		if (defaultImage != 0) {
			setImageResource(defaultImage);
		}
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (imageCache.isCached(url)) {
			setImageBitmap(imageCache.get(url));
			return;
		}
		new ImageTask().execute(url);
	}

	private class ImageTask extends AsyncTask<String, Void, Bitmap> {
		private String taskUrl;

		@Override
		protected Bitmap doInBackground(String... params) {
			// The URL is kept on the task because the view's url field may change before the
			// download ends.
			taskUrl = params[0];
			try {
				InputStream is = OauthClient.getFile(taskUrl, null);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage());
				// A failed download or a null decode leaves the default image in place, since
				// onPostExecute returns early on null.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			imageCache.put(taskUrl, bitmap);
			// 列表里的行会被复用，只在地址未变时显示
			if (taskUrl.equals(url)) {
				setImageBitmap(bitmap);
			}
		}
	}
}

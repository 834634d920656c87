/*
 * ImageView that shows a picture named by an id, using a static map of bitmaps shared by every
 * instance. asyncSetImageBitmap shows the default bitmap for an empty id, and a cached bitmap at
 * once when the map has one. Otherwise it shows the default while DownloadTask fetches the image
 * in the background, stores it in the map and then sets it.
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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HeadImage extends ImageView {

	/**
	 * Entries are never removed; a null decode result is stored too, and since get then returns
	 * null, that id is fetched again next time.
	 */
	private static Map<String, Bitmap> bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Bitmap defaultBitmap;

	public HeadImage(Context context) {
		super(context);
	}

	public HeadImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void asyncSetImageBitmap(String imgId) {
		if (TextUtils.isEmpty(imgId)) {
			setImageBitmap(defaultBitmap);
		} else {
			Bitmap bitmap = bitmaps.get(imgId);
			if (bitmap != null) {
				setImageBitmap(bitmap);
			} else {
				setImageBitmap(defaultBitmap);
				new DownloadTask().execute(imgId);
			}
		}
	}

	public void setDefaultBitmap(Bitmap defaultBitmap) {
		this.defaultBitmap = defaultBitmap;
	}

	class DownloadTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			String imgId = params[0];
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair("id", imgId));
			Bitmap bitmap = null;
			try {
				InputStream is = OauthClient
						.getFile("http://open.taxi-app.example/p/media", values);
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				bitmaps.put(imgId, bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread; a failed download falls back to the default bitmap.
			if (result != null) {
				setImageBitmap(result);
			}else{
				setImageBitmap(defaultBitmap);
			}
		}

	}

}

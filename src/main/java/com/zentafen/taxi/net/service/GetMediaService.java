/*
 * Downloads one chat audio clip and records the outcome on a MessageEntry. doInBackground fetches
 * the clip by the media id given as the first execute argument. onPostExecute runs on the main
 * thread: it writes the stream into calltaxi/chatting under external storage, measures its length
 * with MediaPlayer, and updates the entry's length, download state, content and read flag. The
 * optional callback runs after either outcome.
 */
package com.zentafen.taxi.net.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.zentafen.taxi.model.MessageEntry;
import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.oauth.OauthException;
import com.zentafen.taxi.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 取得消息音频文件的Service
 * 
 */
public class GetMediaService extends AsyncTask<String, Integer, InputStream> {
	private static final String TAG = "GetMediaService";
	MessageEntry entity;
	private Context context;
	private GetMediaCallback callback ;

	public GetMediaService() {
		
	}

	public GetMediaService(Context context, MessageEntry entity) {
		this.context = context;
		this.entity = entity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * 设置下载处理结束后的回调
	 * @param cb
	 */
    public void setCallback(GetMediaCallback cb){
    	this.callback = cb;
    }

	@Override
	protected InputStream doInBackground(String... arg0) {

		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("media_id", arg0[0]));

		InputStream is = null;
		try {
			is = OauthClient.getFile(
					"http://open.media.example/p/chat/getmedia", parms);
		} catch (OauthException e) {
			
			e.printStackTrace();
			Logger.e(TAG, e.getMessage());
			 // A failed fetch returns null, which onPostExecute treats as a failed download.
			 return null;
		} 

		return is;
	}

	@Override
	protected void onPostExecute(InputStream is) {
		// 下载文件存储路径
		String path = getDownloadedFilePath();

		// 路径是否存在，可以先建立一个路径
		File destDir = new File(path);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		// Download state 1 marks failure and 2 marks success; the entry is marked read in both
		// cases.
		if (is == null) {
			entity.setVoiceLength(0);
			entity.setDownloadState(1);
			entity.setRead(true);
		} else {
			long timeStamp = System.currentTimeMillis();

			try {
				// 写文件
				String dataPath = String.format("%s/a%s.amr", path, timeStamp);
				FileOutputStream fos = new FileOutputStream(dataPath);
				byte[] buf = new byte[1024];
				int bytes = 0;
				while (true) {
					bytes = is.read(buf);
					if (bytes == -1) {
						break;
					}
					fos.write(buf, 0, bytes);
				}
				fos.close();
				is.close();
				Logger.e(TAG, "dataPath:" + dataPath);
				MediaPlayer mediaPlayer = MediaPlayer.create(context,
						Uri.parse(dataPath));

				// Milliseconds are rounded to whole seconds, so 2600 ms becomes 3.
				entity.setVoiceLength((int) Math.round(mediaPlayer
						.getDuration() / 1000.0));// 保存录音时间长度
				mediaPlayer.release();
				entity.setDownloadState(2);
				entity.setContent(String.format("a%s.amr", timeStamp));
				entity.setRead(true);
			} catch (Exception e) {
				e.printStackTrace();
				entity.setDownloadState(1);
				entity.setRead(true);
			}
		}
		if (callback != null){
			this.callback.onSuccess();
		}
	}

	private String getDownloadedFilePath() {
		String path = String.format("%s/%s/%s", Environment
				.getExternalStorageDirectory().getAbsolutePath(), "calltaxi",
				"chatting");
		return path;
	}
	
	public interface GetMediaCallback {
		//下载处理结束后调用
		void onSuccess();
	}

}

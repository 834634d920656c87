/*
 * Uploads one recorded audio file as a chat message on a background thread and hands the server's
 * ret_code and ret_msg to a ChattingIUploadCallback on the UI thread. Callers build it with the
 * MessageEntry, call setCallback, then execute it with the file path. doInBackground builds the
 * multipart body and posts it, and onPostExecute parses the reply.
 */
package com.zentafen.taxi.ui.chat;

import android.content.Context;
import android.os.AsyncTask;

import com.zentafen.taxi.model.MessageEntry;
import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.ui.voice.upload.ProcessEntity;
import com.zentafen.taxi.ui.voice.upload.ProgressListner;
import com.zentafen.taxi.util.Logger;

import java.io.File;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ChattingAudioUploadService extends AsyncTask<String, Integer, String> {

	private static final String TAG = ChattingAudioUploadService.class
			.getSimpleName();

	private Context context;
	/**
	 * Full multipart body length. It is set before the post begins, so the progress listener
	 * divides by the real size rather than 0.
	 */
	private long size;
	private MessageEntry entity;
    private ChattingIUploadCallback callback;
	public ChattingAudioUploadService(){
		
	}
    public void setCallback(ChattingIUploadCallback callback) {
        this.callback = callback;
    }
	public ChattingAudioUploadService(Context context,MessageEntry entity){
		this.entity=entity;
		this.context=context;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			// This local shadows the entity field, so the message entry is reached as this.entity
			// below.
			ProcessEntity entity = new ProcessEntity(new ProgressListner() {

				@Override
				public void transferred(long num) {

					// The float cast keeps the fraction: 4096 of 16384 bytes gives 0.25 × 100 =
					// 25, where long division would give 0.
					int progress = (int) ((num / (float) size) * 100);
					publishProgress(progress);						
				}
			});
			// params[0] is the audio path; a call with no argument throws, is caught below, and
			// the task yields null.
			File file = new File(params[0]);
			entity.addPart("session_id", new StringBody(this.entity.getMsgId()));
			entity.addPart("type", new StringBody("3"));
			entity.addPart("file", new FileBody(file));
			entity.addPart("order_id", new StringBody(this.entity.getOrderId()));

			size = entity.getContentLength();
			Logger.d(TAG, "文件：" + file.length() + "byte，请求：" + size
					+ "，多余：" + (size - file.length()));
			return OauthClient.postFile("https://open.ride-service.example/p/chat/said", entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		String msg = "";
		// A null result or unparseable JSON leaves 0 here, so the callback reports a failure.
		int errorCode = 0;
		if (result != null ) {

			try {
				JSONObject response = new JSONObject(result);
                Logger.d(TAG, "uploading audio response : " + response.toString());
                errorCode = response.getInt("ret_code");
                msg = response.isNull("ret_msg") ? "" : response.getString("ret_msg");
            } catch (JSONException e) {
				// A reply that is not JSON also sets the entry's upload state to 1 before the
				// callback runs.
				this.entity.setUploadState(1);
				e.printStackTrace();
			}
		}
        if(callback != null) {
            Logger.e(TAG, "retCode:" + errorCode);
            // onSuccess is the only callback method, so receivers tell success from failure by the
            // code alone.
            callback.onSuccess(errorCode, msg, entity);
        }
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}

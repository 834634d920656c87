/*
 * POSTs the configured parameters through OauthClient.post in the background. It reports the
 * parsed JSON reply, or a failure code, to a CommonSpecialCallback on the main thread. Unlike the
 * other request tasks here it shows no progress dialog, so nothing on screen marks the request as
 * running.
 */
package com.zentafen.taxi.net.service;

import android.content.Context;
import android.os.AsyncTask;

import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.util.Logger;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonSpecialService extends AsyncTask<String, Integer, String> {

	private static final String TAG = CommonSpecialService.class
			.getSimpleName();
	private String url;// 请求地址
	private Context mContext;// 上下文对象
	private ArrayList<NameValuePair> params;// 请求参数
	private CommonSpecialCallback callback;// 回调对象

	public CommonSpecialService(Context context, CommonSpecialCallback callback) {
		mContext = context;
		this.callback = callback;
	}

	/**
	 * @param url
	 *            请求地址
	 * @param params
	 *            请求参数
	 */
	public void setRequestParams(String url, ArrayList<NameValuePair> params) {
		this.url = url;
		// Null leaves the previous list in place, which is null on a new instance.
		if (params != null) {
			this.params = params;
		}
	}

	

	@Override
	protected String doInBackground(String... arg0) {
		Logger.d(TAG, "doInBackground");
		return OauthClient
				.post(url, params);
	}

	@Override
	protected void onPostExecute(String result) {
		Logger.d(TAG, "onPostExecute");
		Logger.d(TAG, "result" + result);
		super.onPostExecute(result);
		// Failure code 0 marks a null or empty reply and 1 a reply that is not valid JSON; the
		// message for 1 is the parser's own.
		if (result != null && !"".equals(result)) {
			JSONObject jsResult = null;
			try {
				jsResult = new JSONObject(result);
				callback.onCommonSpecialSuccess(jsResult);
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onCommonSpecialFail(1, e.getMessage());
				Logger.e(TAG, e.getMessage());
			}
		} else {
			callback.onCommonSpecialFail(0, "请求失败，请检查网络连接!");
		}
	}

	@Override
	protected void onPreExecute() {
		Logger.d(TAG, "onPreExecute");
		super.onPreExecute();
	}

	public interface CommonSpecialCallback {
		void onCommonSpecialSuccess(JSONObject jsResult);

		void onCommonSpecialFail(int code, String msg);
	}

}

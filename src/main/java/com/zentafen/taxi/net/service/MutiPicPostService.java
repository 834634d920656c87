/*
 * Uploads several pictures in one request through OauthClient.postMutiPicFile and reports the
 * parsed JSON reply to a CommonCallback. A progress dialog with the message from setShowMsg is
 * shown for the whole request. It opens in onPreExecute and closes in onPostExecute, with no flag
 * to turn it off. setShowMsg and setRequestParams must be called before execute.
 */
package com.zentafen.taxi.net.service;

import android.content.Context;
import android.os.AsyncTask;

import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.oauth.OauthException;
import com.zentafen.taxi.util.Logger;
import com.zentafen.taxi.util.ZentafenProgress;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多图上传
 * 
 */
public class MutiPicPostService extends AsyncTask<String, Integer, String> {

	private static final String TAG = MutiPicPostService.class.getSimpleName();
	private String url;// 请求地址
	private Context mContext;// 上下文对象
	private ArrayList<NameValuePair> params;// 请求参数
	private CommonCallback callback;// 回调对象
	private String showMsg;

	public MutiPicPostService(Context context, CommonCallback callback) {
		this.mContext = context;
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
		if (params != null) {
			this.params = params;
		}
	}

	@Override
	protected String doInBackground(String... arg0) {
		Logger.d(TAG, "doInBackground");
		String response = null;
		// An OauthException is only logged; the null response then reaches onPostExecute as
		// failure code 0.
		try {
			response = OauthClient.postMutiPicFile(url, params);
		} catch (OauthException e) {
			e.printStackTrace();
			
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		Logger.d(TAG, "onPostExecute");
		Logger.d(TAG, "result" + result);
		super.onPostExecute(result);
		// Code 0 is reported for a missing or empty reply, and code 1 for text that does not parse
		// as JSON.
		if (result != null && !"".equals(result)) {
			JSONObject jsResult = null;
			try {
				jsResult = new JSONObject(result);
				callback.onCommonSuccess(jsResult);
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onCommonFail(1, e.getMessage());
				Logger.e(TAG, e.getMessage());
			}
		} else {
			callback.onCommonFail(0, "请求失败，请检查网络连接!");
		}
		ZentafenProgress.closeProgress();
	}

	@Override
	protected void onPreExecute() {
		Logger.d(TAG, "onPreExecute");
		super.onPreExecute();
		ZentafenProgress.showProgress(mContext, showMsg);
	}

	public void setShowMsg(String msg) {
		showMsg = msg;
	}

	public interface CommonCallback {
		void onCommonSuccess(JSONObject jsResult);

		void onCommonFail(int code, String msg);
	}

}

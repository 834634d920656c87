/*
 * Runs a form POST on a worker thread and reports the outcome to a HttpLoadReponse listener on the
 * UI thread. The caller passes an optional progress dialog, sets the listener with setHttpLoadRes,
 * then calls execute with a path and a parameter list. onPreExecute shows the dialog,
 * doInBackground posts, and onPostExecute hides the dialog and routes the body to loadSuccess or
 * loadfailed by its ret_code.
 */
package com.zentafen.taxi.http;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zentafen.taxi.oauth.HttpUtil;
import com.zentafen.taxi.util.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异步加载数据
 */
public class AsynHttpLoading extends AsyncTask<Object, Void, String> {

	private static final String TAG = AsynHttpLoading.class.getName();
	private ProgressDialog mProDialog;
	/**
	 * Must be set before the task finishes, because onPostExecute calls it directly.
	 */
	private HttpLoadReponse httpLoadRes;
	
	/**
	 * @return the httpLoadRes
	 */
	public HttpLoadReponse getHttpLoadRes() {
		return httpLoadRes;
	}

	/**
	 * @param httpLoadRes the httpLoadRes to set
	 */
	public void setHttpLoadRes(HttpLoadReponse httpLoadRes) {
		this.httpLoadRes = httpLoadRes;
	}

	/**
	 * 网络数据加载接口，支持网络数据加载显示正在读取数据对话框。
	 * 
	 * @param proDialog
	 *            (显示Dialog，如果要显示，必须实时传递)
	 */
	public AsynHttpLoading(ProgressDialog proDialog) {
		mProDialog = proDialog;
	}

	@Override
	protected void onPreExecute() {
		// The isShowing check keeps a dialog the caller already opened from being shown again.
		if (mProDialog != null && !mProDialog.isShowing()) {
			mProDialog.show();
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		// params[0]: 请求路径, params[1]: 请求参数
		return HttpUtil.doPost("http://api.example" + params[0], (List) params[1]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is closed before parsing, so it goes away on success and failure alike.
		if (mProDialog != null && mProDialog.isShowing())
			mProDialog.dismiss();
		// A body that is not JSON, or that lacks "ret_code", goes to loadfailed as well.
		try {
			JSONObject rj = new JSONObject(result);
			Logger.d(TAG, result);
			// getString also turns a numeric code into text, so both {"ret_code":200} and
			// {"ret_code":"200"} count as success.
			if (rj.getString("ret_code").equals("200")) {
				httpLoadRes.loadSuccess(result);
			} else {
				// loadfailed gets the whole body as its first argument and null as its second.
				httpLoadRes.loadfailed(result,null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			httpLoadRes.loadfailed(result,null);
		}
	}
	
	
	public interface HttpLoadReponse{
		
		void loadSuccess(String result);
		
		void loadfailed(String errorMessage,String result);
		
	}
}

/*
 * Runs one POST through OauthClient.post off the main thread and hands the reply to a
 * CommonPostCallback on the main thread. Callers set the URL and parameters, and optionally the
 * dialog flag and message, before execute; execute's own arguments are ignored. A progress dialog
 * opened in onPreExecute is closed in onPostExecute when the flag is on.
 */
package com.zentafen.taxi.net.service;

import android.content.Context;
import android.os.AsyncTask;

import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.util.Logger;
import com.zentafen.taxi.util.ZentafenProgress;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonPostService extends AsyncTask<String, Integer, String> {

    private static final String TAG = CommonPostService.class.getSimpleName();
    private String url;//请求地址
    private boolean isShow = true;
    private Context mContext;//上下文对象
    private ArrayList<NameValuePair> params;//请求参数
    private CommonPostCallback callback;//回调对象
    private String showMsg;

    public CommonPostService(Context context, CommonPostCallback callback) {
        this.mContext = context;
        this.callback = callback;
    }

    /**
     * @param url    请求地址
     * @param params 请求参数
     */
    public void setRequestParams(String url, ArrayList<NameValuePair> params) {
        this.url = url;
        // A null list keeps whatever list was set before, which is null for a fresh instance.
        if (params != null) {
            this.params = params;
        }
    }

    public void setShowDialog(boolean _isShow) {
        isShow = _isShow;
    }

    public void setShowMsg(String msg) {
        showMsg = msg;
    }

    @Override
    protected String doInBackground(String... arg0) {
        Logger.d(TAG, "doInBackground");
        return OauthClient.post(url, params);
    }

    @Override
    protected void onPostExecute(String result) {
        Logger.d(TAG, "onPostExecute");
        Logger.d(TAG, "result" + result);
        super.onPostExecute(result);
        // Code 0 means a null or empty reply; code 1 means the reply was not valid JSON.
        if (result != null && !"".equals(result)) {
            JSONObject jsResult = null;
            try {
                jsResult = new JSONObject(result);
                Logger.d(TAG, "response  : "
                        + jsResult.toString());
                callback.onCommonPostSuccess(jsResult);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onCommonPostFail(1, e.getMessage());
                Logger.e(TAG, e.getMessage());
            }
        } else {
            callback.onCommonPostFail(0, "请求失败，请检查网络连接!");
        }
        // Reads the same flag as onPreExecute. It has to stay unchanged after execute so the
        // dialog is closed exactly when it was opened.
        if (isShow) {
            ZentafenProgress.closeProgress();
        }
    }


    @Override
    protected void onPreExecute() {
        Logger.d(TAG, "onPreExecute");
        super.onPreExecute();
        if (isShow) {
            ZentafenProgress.showProgress(mContext, showMsg);
        }
    }

    public interface CommonPostCallback {
        void onCommonPostSuccess(JSONObject postResult);

        void onCommonPostFail(int code, String msg);
    }

}

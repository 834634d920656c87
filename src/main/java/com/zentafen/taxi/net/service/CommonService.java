/*
 * Runs one GET through OauthClient.get off the main thread, parses the reply as JSON on the main
 * thread and passes it to a CommonCallback. A key/value pair set with addCallback is written into
 * the parsed object before success is reported, which lets one callback tell requests apart.
 * Setters must be called before execute. The loading dialog follows the same flag in onPreExecute
 * and onPostExecute.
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

public class CommonService extends AsyncTask<String, Integer, String> {

    private static final String TAG = CommonService.class.getSimpleName();
    private String url;// 请求地址
    private boolean showLoading = true;//展示加载框
    private Context mContext;// 上下文对象
    private ArrayList<NameValuePair> params;// 请求参数
    private CommonCallback callback;// 回调对象
    private String showMsg;
    /**
     * An empty key, the default, means nothing is added to the response.
     */
    private String key = "";
    private String value = "";

    public CommonService(Context context, CommonCallback callback) {
        mContext = context;
        this.callback = callback;
    }

    /**
     * For example, key "type" and value "2" turn a reply of {"a":1} into {"a":1,"type":"2"}. An
     * existing key of that name is overwritten.
     */
    public void addCallback(String key, String value) {
        this.key = key;
        this.value = value;
    }
    /**
     * @param url    请求地址
     * @param params 请求参数
     */
    public void setRequestParams(String url, ArrayList<NameValuePair> params) {
        this.url = url;
        if (params != null) {
            this.params = params;
        }
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void setShowMsg(String msg) {
        showMsg = msg;
    }

    @Override
    protected String doInBackground(String... arg0) {
        Logger.e(TAG, "request.url:" + url + ";params:" + arg0);
        return OauthClient.get(url, params);
    }

    @Override
    protected void onPostExecute(String result) {
        Logger.d(TAG, "onPostExecute");
        Logger.d(TAG, "result" + result);
        super.onPostExecute(result);
        if (result != null && !"".equals(result)) {
            JSONObject jsResult = null;
            try {
                jsResult = new JSONObject(result);
                // A JSONException from put is reported as code 1, the same as unparseable text.
                if (!key.equals(""))
                    jsResult.put(key, value);
                callback.onCommonSuccess(jsResult);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onCommonFail(1, e.getMessage());
                Logger.e(TAG, e.getMessage());
            }
        } else {
            // Code 0 means the GET returned null or an empty string.
            callback.onCommonFail(0, "请求失败，请检查网络连接!");
        }
        if (showLoading) {
            ZentafenProgress.closeProgress();
        }
    }


    @Override
    protected void onPreExecute() {
        Logger.d(TAG, "onPreExecute");
        super.onPreExecute();
        if (showLoading) {
            ZentafenProgress.showProgress(mContext, showMsg);
        }
    }

    public interface CommonCallback {
        void onCommonSuccess(JSONObject jsResult);

        void onCommonFail(int code, String msg);
    }

}

/*
 * Posts an order-creation request as a multipart body: any string parameters first, then the
 * recorded voice file as dest_voice. An optional dialog stays on screen from onPreExecute until
 * onPostExecute. The reply goes to an IUploadCallback: onSuccess only when ret_code is 200, and
 * onFail in every other case, with the parsed response, the exception, or both null and a
 * synthetic exception. A task is built either with a parameter map or with a context and dialog,
 * and the two constructors fill disjoint fields.
 */
package com.zentafen.taxi.ui.voice.upload;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.util.Logger;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioUploadService extends AsyncTask<String, Integer, String> {

	private static final String TAG = "AudioUploadService";

	private IUploadCallback callback;
	private HashMap<String, String> params;

	private Context context;
	private Dialog mDialog;
	private long size;

	/**
	 * With this constructor there is no dialog, and every map entry becomes a UTF-8 text part.
	 */
	public AudioUploadService(HashMap<String, String> params) {
		this.params = params;
	}

	public void setCallback(IUploadCallback callback) {
		this.callback = callback;
	}

	/**
	 * params stays null here, so addParams adds nothing and the body holds only the voice file.
	 */
	public AudioUploadService(Context context, Dialog loadingDialog) {
		this.context = context;
		mDialog = loadingDialog;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground, so the dialog appears before the network
		// call starts.
		if (mDialog != null) {
			mDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			ProcessEntity entity = new ProcessEntity(new ProgressListner() {

				@Override
				public void transferred(long num) {

					int progress = (int) ((num / (float) size) * 100);
				}
			});

			// Text fields are added first, so they come before the file part in the body.
			addParams(entity); // 设置参数

			File file = new File(params[0]);
			entity.addPart("dest_voice", new FileBody(file));

			size = entity.getContentLength();
			Logger.d(TAG, "文件：" + file.length() + "byte，请求：" + size + "，多余："
					+ (size - file.length()));
			return OauthClient.postFile("https://open.ride-service.example/p/order/create", entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		if (result != null) {

			try {
				JSONObject response = new JSONObject(result);
				String msg = "";
				if (!response.isNull("ret_msg")) {
					msg = response.getString("ret_msg");
				}

				Logger.e(TAG, "result : " + result.toString());

				// -1 stands in for an absent or null ret_code, so such a reply takes the onFail
				// path.
				int errorCode = -1;
				if (!response.isNull("ret_code")) {
					errorCode = response.getInt("ret_code");
				}
				// Only exactly 200 counts as success; for example ret_code 500 or a missing code
				// calls onFail(response, null).
				if (200 == errorCode) {
					if (callback != null) {
						callback.onSuccess(response);
					}
				} else { // 订单创建失败
					if (callback != null) {
						callback.onFail(response, null);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) {
					// Unparseable reply: no response object, only the JSONException.
					callback.onFail(null, e);
				}
			}
		} else {
			if (callback != null) {
				// doInBackground returned null (any exception during the post), reported as a new
				// Exception with no response.
				callback.onFail(null, new Exception("result is null"));
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * @func 获得录音文件路径
	 */
	private String getAmrPath(String voiceName) {
		StringBuffer path = new StringBuffer();
		path.append((String) null);
		path.append("/zentafen/voice/");
		path.append(voiceName);
		File file = new File(Environment.getExternalStorageDirectory(),
				path.toString());

		return file.getAbsolutePath();
	}

	/**
	 * @func 设置参数
	 * @param entity
	 * @throws Exception
	 */
	private void addParams(ProcessEntity entity) throws Exception {
		// A null or empty map adds no parts, which is the case for the dialog constructor.
		if (params != null && params.size() > 0) {
			Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> param = iterator.next();
				Logger.d(TAG, param.getKey() + " = " + param.getValue());
				entity.addPart(param.getKey(),
						new StringBody(param.getValue(), Charset
								.forName("UTF-8")));
			}
		}
	}
}

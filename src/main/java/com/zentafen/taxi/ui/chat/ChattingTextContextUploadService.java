/*
 * Sends a chat text message on a background thread and hands the server's ret_code and ret_msg to
 * a ChattingIUploadCallback on the UI thread. Callers build it with the MessageEntry, set the
 * callback, and execute it with the text as the first argument. It posts to the same endpoint as
 * the audio task, but with type "1", a content part in place of a file, and no order_id.
 */
package com.zentafen.taxi.ui.chat;

import android.content.Context;
import android.os.AsyncTask;

import com.zentafen.taxi.model.MessageEntry;
import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.ui.voice.upload.ProcessEntity;
import com.zentafen.taxi.ui.voice.upload.ProgressListner;
import com.zentafen.taxi.util.Logger;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ChattingTextContextUploadService extends AsyncTask<String, Integer, String> {

    private static final String TAG = ChattingTextContextUploadService.class
            .getSimpleName();

    private Context context;
    private long size;
    private MessageEntry entity;
    private ChattingIUploadCallback callback;

    public ChattingTextContextUploadService() {

    }

    public ChattingTextContextUploadService(Context context, MessageEntry entity) {
        this.entity = entity;
        this.context = context;
    }

    public void setCallback(ChattingIUploadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        Logger.e(TAG, "====doInBackground======");
        try {
            // The local entity shadows the field, so the message entry's id is read through
            // this.entity.
            ProcessEntity entity = new ProcessEntity(new ProgressListner() {
                @Override
                public void transferred(long num) {
                    // Example: 30 of 120 bytes gives (30 / 120f) × 100 = 25; without the float
                    // cast the ratio would truncate to 0.
                    int progress = (int) ((num / (float) size) * 100);
                    publishProgress(progress);
                }
            });
            entity.addPart("session_id", new StringBody(this.entity.getMsgId()));
            entity.addPart("type", new StringBody("1"));
            // Only the message text gets an explicit UTF-8 charset, so non-ASCII text is encoded
            // as UTF-8 bytes.
            entity.addPart("content", new StringBody(params[0], Charset.forName("utf-8")));
            // Set before posting, because the listener above divides by this value while the body
            // is written.
            size = entity.getContentLength();
            Logger.e(TAG, "=========doInBackground2=======");
            return OauthClient.postFile("https://open.ride-service.example/p/chat/said", entity);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
        }
        // Any failure, including a missing params[0], ends here, and onPostExecute then passes
        // code 0 and an empty message.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        String msg = "";
        // Stays 0 when the result is null or is not valid JSON, and is still passed to the
        // callback.
        int errorCode = 0;
        Logger.e(TAG, result);
        if (result != null) {
            try {
                JSONObject response = new JSONObject(result);
                Logger.d(TAG, "uploading text response : " + response.toString());
                errorCode = response.getInt("ret_code");
                msg = response.isNull("ret_msg") ? "" : response.getString("ret_msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            Logger.e(TAG, "retCode:" + errorCode);
            // Called on every outcome while a callback is set; a parse failure leaves errorCode 0
            // and msg empty.
            callback.onSuccess(errorCode, msg, entity);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }
}

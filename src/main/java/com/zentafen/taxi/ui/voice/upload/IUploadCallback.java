/*
 * Outcome of AudioUploadService: onSuccess for ret_code 200, otherwise onFail.
 */
package com.zentafen.taxi.ui.voice.upload;

import org.json.JSONObject;

public interface IUploadCallback {
	public void onSuccess(JSONObject response);

	public void onFail(JSONObject response, Exception e);
}

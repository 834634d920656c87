/*
 * Wraps OauthClient.post so that callers get "" instead of null when the request fails.
 */
package com.zentafen.taxi.oauth;

import java.util.List;

import org.apache.http.NameValuePair;

public class HttpUtil {

	/** POST 表单，返回响应正文；失败返回 ""。 */
	public static String doPost(String url, List<NameValuePair> params) {
		String result = OauthClient.post(url, params);
		return result == null ? "" : result;
	}
}

/*
 * Static HTTP helpers that all pass through execute. execute attaches "OAuth <token>" when
 * CallTaxiApplication holds a non-empty token, runs the request, and turns any non-200 status into
 * an OauthException. On 401 it first clears the stored token and sends the ACTION_OAUTH_EXCEPTION
 * broadcast. get and post catch every failure, log it and return null. getFile, postFile and
 * postMutiPicFile throw OauthException to the caller instead.
 */
package com.zentafen.taxi.oauth;

import android.content.Intent;
import android.text.TextUtils;

import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.nio.charset.Charset;

/**
 * 带授权的 HTTP 请求：每个请求都带上 CallTaxiApplication 保存的 access token，
 * 服务器返回 401 时清除 token 并发出 com.zentafen.exception.oauth 广播。
 */
public class OauthClient {

	private static final String TAG = OauthClient.class.getSimpleName();
	/**
	 * Broadcast sent on every 401, after the stored token has already been cleared.
	 */
	public static final String ACTION_OAUTH_EXCEPTION = "com.zentafen.exception.oauth";
	private static final String UTF8 = "UTF-8";

	/** GET，参数放在查询串里；失败返回 null。 */
	public static String get(String url, List<NameValuePair> params) {
		try {
			// The body is decoded as UTF-8 whatever charset the server declares.
			return EntityUtils.toString(execute(new HttpGet(withQuery(url, params))), UTF8);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
			return null;
		}
	}

	/** POST 表单；失败返回 null。 */
	public static String post(String url, List<NameValuePair> params) {
		try {
			HttpPost post = new HttpPost(url);
			// With null params the POST is sent without a body.
			if (params != null) {
				post.setEntity(new UrlEncodedFormEntity(params, UTF8));
			}
			return EntityUtils.toString(execute(post), UTF8);
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
			return null;
		}
	}

	/** GET 文件，返回响应流。 */
	public static InputStream getFile(String url, List<NameValuePair> params) throws OauthException {
		// An OauthException from execute is rethrown unchanged. Any other failure is wrapped, so
		// callers handle one exception type.
		try {
			// The caller owns the returned stream and must read and close it.
			return execute(new HttpGet(withQuery(url, params))).getContent();
		} catch (OauthException e) {
			throw e;
		} catch (Exception e) {
			throw new OauthException(e);
		}
	}

	/** POST 调用者组装好的实体（如 multipart）。 */
	public static String postFile(String url, HttpEntity entity) throws OauthException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		try {
			return EntityUtils.toString(execute(post), UTF8);
		} catch (OauthException e) {
			throw e;
		} catch (Exception e) {
			throw new OauthException(e);
		}
	}

	/** multipart POST：值为已存在文件路径的参数作为文件上传，其余作为文本。 */
	public static String postMutiPicFile(String url, List<NameValuePair> params) throws OauthException {
		MultipartEntity entity = new MultipartEntity();
		try {
			if (params != null) {
				for (NameValuePair p : params) {
					// A value counts as a file only if the path points to an existing regular
					// file. For example, "/sdcard/a.jpg" is sent as a file part, while "abc" or a
					// folder path is sent as text.
					File file = p.getValue() == null ? null : new File(p.getValue());
					if (file != null && file.isFile()) {
						entity.addPart(p.getName(), new FileBody(file));
					} else {
						// String.valueOf turns a null value into the text "null".
						entity.addPart(p.getName(), new StringBody(String.valueOf(p.getValue()), Charset.forName(UTF8)));
					}
				}
			}
		} catch (Exception e) {
			throw new OauthException(e);
		}
		// Posting through postFile gives the multipart request the same token header and status
		// handling.
		return postFile(url, entity);
	}

	private static String withQuery(String url, List<NameValuePair> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, UTF8);
	}

	private static HttpEntity execute(HttpRequestBase request) throws Exception {
		// Relies on the Application having been created, because getApplication is null before
		// that.
		String token = CallTaxiApplication.getApplication().getAccessToken();
		if (!TextUtils.isEmpty(token)) {
			request.setHeader("Authorization", "OAuth " + token);
		}
		// Each request uses a new DefaultHttpClient, so no connections or cookies are shared
		// between calls.
		HttpResponse response = new DefaultHttpClient().execute(request);
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_UNAUTHORIZED) {
			// The token is cleared before the broadcast, so receivers already see the user as
			// signed out.
			CallTaxiApplication.getApplication().setAccessToken("");
			CallTaxiApplication.getApplication().sendBroadcast(new Intent(ACTION_OAUTH_EXCEPTION));
			throw new OauthException("unauthorized: " + request.getURI());
		}
		// Only 200 counts as success. 201, 204 and redirects that are not followed also throw.
		if (status != HttpStatus.SC_OK) {
			throw new OauthException("status " + status + ": " + request.getURI());
		}
		// Returns the unread entity. The callers above either consume it with EntityUtils.toString
		// or hand its stream to the caller.
		return response.getEntity();
	}
}

/*
 * Checked exception used by OauthClient for every failure, built either from a message or by
 * wrapping the original cause.
 */
package com.zentafen.taxi.oauth;

/**
 * 请求失败（网络错误、非 200 状态或授权失效）。
 */
public class OauthException extends Exception {

	private static final long serialVersionUID = 1L;

	public OauthException(String message) {
		super(message);
	}

	public OauthException(Throwable cause) {
		super(cause);
	}
}

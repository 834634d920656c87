/*
 * Thin wrappers over the platform log at debug, error and info levels.
 */
package com.zentafen.taxi.util;

import android.util.Log;

/**
 * 日志输出；消息可以为 null（调用处常传 e.getMessage()）。
 */
public class Logger {

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before logging.
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}

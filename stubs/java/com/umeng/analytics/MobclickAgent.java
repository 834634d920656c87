/*
 * Stand-in for the Umeng analytics SDK (outside code, not available here): it only logs the events
 * that the app reports.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId) {
		Log.i("MobclickAgent", "event " + eventId);
	}
}

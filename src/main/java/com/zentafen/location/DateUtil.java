package com.zentafen.location;

import android.content.Context;

/* skeleton, to be completed */
public class DateUtil {
	public static String secondToStringDT(long time) {
		return "";
	}

	public static long getSystemTime(Context context) {
		return System.currentTimeMillis();
	}
}

/*
 * Formats millisecond times as "yyyy-MM-dd HH:mm:ss" in the default time zone, and gives the
 * current time shifted by the "time_offer" value held in the default SharedPreferences.
 */
package com.zentafen.location;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具：格式化时间，以及按 NTP 校对后的偏移量（time_offer）给出当前时间。
 */
public class DateUtil {

	/** 毫秒时间转为 "yyyy-MM-dd HH:mm:ss" */
	public static String millisToStringDT(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/** 系统时间加上 YcLocationManager 存下的 NTP 偏移量（ms） */
	public static long getSystemTime(Context context) {
		// A missing key reads as 0, so before any sync this equals System.currentTimeMillis(). For
		// example, an offset of 596 at a system time of 1000 gives 1596.
		return System.currentTimeMillis()
				+ PreferenceManager.getDefaultSharedPreferences(context).getLong("time_offer", 0);
	}
}

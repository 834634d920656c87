/*
 * Three-wheel picker for a booking time today or tomorrow, with whole hours and 10-minute steps,
 * whose earliest offer is at least 30 minutes after now. Each adapter's base index acts as the
 * array index at wheel position 0, and a wheel position plus that base gives the index kept in
 * currSelDay, currSelHour or currSelMin. Scroll listeners update these indices and re-derive the
 * bases of the lower wheels, and getTimeString and getTimeInSeconds read them.
 */
package com.zentafen.taxi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentafen.taxi.widget.wheel.ArrayWheelAdapter;
import com.zentafen.taxi.widget.wheel.OnWheelScrollListener;
import com.zentafen.taxi.widget.wheel.WheelView;

import java.util.Calendar;

public class AppointTimePicker extends LinearLayout {
	private int currHour;
	private int currMinute;

	private WheelView daysWheel;
	private WheelView hoursWheel;
	private WheelView minsWheel;

	private String[] daysArray = new String[] { "今天", "明天" };
	private String[] hoursArray = new String[] { "0点", "1点", "2点", "3点", "4点",
			"5点", "6点", "7点", "8点", "9点", "10点", "11点", "12点", "13点", "14点",
			"15点", "16点", "17点", "18点", "19点", "20点", "21点", "22点", "23点" };
	private String[] minsArray = new String[] { "0分", "10分", "20分", "30分", "40分",
			"50分" };
	private ArrayWheelAdapter daysAdapter = new ArrayWheelAdapter<String>(
			daysArray);
	private ArrayWheelAdapter hoursAdapter = new ArrayWheelAdapter<String>(
			hoursArray);
	private ArrayWheelAdapter minsAdapter = new ArrayWheelAdapter<String>(
			minsArray);

	/**
	 * These are array indices, not clock values; minute index 3 means 30 minutes.
	 */
	private int currSelDay = 0;
	private int currSelHour = 0;
	private int currSelMin = 0;

	private final String[] hoursStrs = new String[] { "00", "01", "02", "03",
			"04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
			"15", "16", "17", "18", "19", "20", "21", "22", "23" };
	private final String[] minsStrs = new String[] { "00", "10", "20", "30",
			"40", "50" };

	private Context context;

	public AppointTimePicker(Context context) {
		super(context);
		this.context = context;
		setOrientation(LinearLayout.HORIZONTAL);
		initView();
	}

	public AppointTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(LinearLayout.HORIZONTAL);
		initView();
	}

	private void initData() {
		initCurrTime();
		initDaysAdapter();
		initHoursAdapter();
		initMinsAdapter();
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		// 数据适配器初始化
		initData();

		daysWheel = new WheelView(context);
		daysWheel.setAdapter(daysAdapter);
		// The argument tells the shared listener class which wheel it serves: 0 for days, 1 for
		// hours, 2 for minutes.
		daysWheel.addScrollingListener(new SimpleOnWheelScrollListener(0));

		hoursWheel = new WheelView(context);
		hoursWheel.setAdapter(hoursAdapter);
		hoursWheel.addScrollingListener(new SimpleOnWheelScrollListener(1));

		minsWheel = new WheelView(context);
		minsWheel.setAdapter(minsAdapter);
		minsWheel.addScrollingListener(new SimpleOnWheelScrollListener(2));

		// 子view布局参数设置
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		addView(daysWheel, lp);
		addView(hoursWheel, lp);
		addView(minsWheel, lp);
	}

	/**
	 * 获取当前时间
	 */
	private void initCurrTime() {
		Calendar c = Calendar.getInstance();
		currHour = c.get(Calendar.HOUR_OF_DAY); // 24小时 制
		currMinute = c.get(Calendar.MINUTE);
	}

	/**
	 * 初始化显示的分钟
	 */
	private void initMinsAdapter() {
		// Picks the first 10-minute slot at least 30 minutes ahead. Above minute 20 the slot falls
		// in the next hour: 35 gives 3-2=1 (:10) and 30 gives 0 (:00). Otherwise it stays in this
		// hour: 5 gives 0+4=4 (:40) and 20 gives 2+3=5 (:50).
		if (currMinute > 20) {
			if (currMinute % 10 == 0) {
				minsAdapter.setBaseIndex(currMinute / 10 - 3);
			} else {
				minsAdapter.setBaseIndex(currMinute / 10 - 2);
			}
		} else {
			if (currMinute % 10 == 0) {
				minsAdapter.setBaseIndex(currMinute / 10 + 3);
			} else {
				minsAdapter.setBaseIndex(currMinute / 10 + 4);
			}
		}
		currSelMin = minsAdapter.getBaseIndex();
	}

	/**
	 * 初始化显示的小时
	 */
	private void initHoursAdapter() {
		// From minute 21 the slot moves to the next hour, matching the minute rule; at hour 23
		// this wraps to 0, which initDaysAdapter pairs with tomorrow.
		if (currMinute > 20) {
			// 下一个小时
			hoursAdapter.setBaseIndex((currHour + 1) % 24);
		} else {
			// 当前小时
			hoursAdapter.setBaseIndex(currHour);
		}
		currSelHour = hoursAdapter.getBaseIndex();
	}

	/**
	 * 设置哪天可用
	 */
	private void initDaysAdapter() {
		// Only from 23:21 onward does the earliest slot fall after midnight, so today is skipped.
		if (currHour == 23 && currMinute > 20) {
			// 明天
			daysAdapter.setBaseIndex(1);
		} else {
			// 今天
			daysAdapter.setBaseIndex(0);
		}
		currSelDay = daysAdapter.getBaseIndex();
	}

	/**
	 * 天
	 */
	private void onDaysWheelChanged() {
		// Going back to today recomputes the earliest hour and minute limits from the time read at
		// init.
		if (currSelDay == 0) {
			initHoursAdapter();
			initMinsAdapter();
		} else if (currSelDay == 1) {
			// 如果是明天，小时固定到0点，分钟固定到0分。
			currSelHour = 0;
			hoursAdapter.setBaseIndex(currSelHour);
			currSelMin = 0;
			minsAdapter.setBaseIndex(currSelMin);
		}
		hoursWheel.refreshView();
		minsWheel.refreshView();
	}

	/**
	 * 小时
	 */
	private void onHoursWheelChanged() {
		// Only the earliest hour keeps the minute limit; any later hour offers minutes from 00.
		if (currSelHour == hoursAdapter.getBaseIndex()) {
			// 同一小时分钟需要重新配置
			initMinsAdapter();
		} else {
			currSelMin = 0;
			minsAdapter.setBaseIndex(currSelMin);
		}
		minsWheel.refreshView();
	}

	public void reset() {
		// 因为初始化“days”、“hours”、“mins”三个列表有联动关系，所以须同时调用，顺序不可变。
		initData();

		daysWheel.refreshView();
		hoursWheel.refreshView();
		minsWheel.refreshView();
	}

	/**
	 * 格式化滚动结果
	 * 
	 * @return
	 */
	public String getTimeString() {
		// For example, day 1, hour 9 and minute index 3 give "明天  09:30".
		StringBuilder sb = new StringBuilder(daysArray[currSelDay]);
		sb.append("  ").append(hoursStrs[currSelHour]);
		sb.append(":").append(minsStrs[currSelMin]);
		return sb.toString();
	}

	/**
	 * 返回以秒为单位
	 * 
	 * @return
	 */
	public int getTimeInSeconds() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		// This is midnight today in epoch seconds; the division drops the leftover milliseconds.
		int seconds = (int) (c.getTimeInMillis() / 1000);
		if (currSelDay == 1) {
			seconds += 24 * 60 * 60;
		}
		seconds += currSelHour * 60 * 60;
		// Multiplies the minute index by 600, so index 3 adds 1800 s; tomorrow 13:30 is midnight +
		// 86400 + 46800 + 1800.
		seconds += currSelMin * 10 * 60;
		return seconds;
	}

	class SimpleOnWheelScrollListener implements OnWheelScrollListener {
		int start = -1;
		int end = -1;
		int wheelIndex = -1;

		public SimpleOnWheelScrollListener(int wheelIndex) {
			this.wheelIndex = wheelIndex;
		}

		@Override
		public void onScrollingStarted(WheelView wheel) {
			start = wheel.getCurrentItem();
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			end = wheel.getCurrentItem();
			// Only a scroll that ends on a different item than it started on counts as a change.
			if (start != end) {
				onChanged();
			}
		}

		private void onChanged() {
			switch (wheelIndex) {
			case 0:
				// Adds the base to turn the wheel position back into an array index, e.g. position
				// 1 with base 4 gives index 5.
				currSelDay = end + daysAdapter.getBaseIndex();
				onDaysWheelChanged();
				break;
			case 1:
				currSelHour = end + hoursAdapter.getBaseIndex();
				// 只有在当天是需要重新设置
				if (currSelDay == daysAdapter.getBaseIndex())
					onHoursWheelChanged();
				break;
			case 2:
				currSelMin = end + minsAdapter.getBaseIndex();
				break;
			}
		}
	}
}

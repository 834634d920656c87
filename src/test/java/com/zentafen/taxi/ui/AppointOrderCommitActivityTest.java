/*
 * Drives the reservation screen against standin.TaxiServer: choosing a time with
 * AppointTimePicker, picking start and destination from suggestions or history, committing, and
 * reading the created order back. Time rules are tested by shifting the default time zone with
 * clock, so that the local wall clock reads a chosen time while the epoch stays real. setUp signs
 * in and sets 10:05, and tearDown restores the saved zone. The helpers read texts and the latest
 * dialog title, drag picker wheels with synthetic touches, and wait for a commit to end in a
 * success dialog or a toast.
 */
package com.zentafen.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zentafen.location.YcLocationManager;
import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.R;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;
import com.zentafen.taxi.model.POIEntry;
import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.util.CallTaxiLocationManager;
import com.zentafen.taxi.widget.AppointTimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(TaxiTestRunner.class)
public class AppointOrderCommitActivityTest {
	/**
	 * Captured when the test object is built, before setUp shifts it, so tearDown can put the real
	 * zone back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/** The local clock reads h:m:05 now (the default time zone is shifted; the epoch stays real). */
	static void clock(int h, int m) {
		// Seconds to add to the UTC time of day to reach h:m:05; at 03:00:00 UTC (10800 s),
		// clock(10, 5) gives 36305 - 10800 = 25505.
		long off = ((h * 60 + m) * 60 + 5) - System.currentTimeMillis() / 1000 % 86400;
		// Brings the offset into [-12 h, +12 h) and into milliseconds: adding 36 h keeps it
		// positive before the modulo, and subtracting 12 h centres it. 25505 s stays 25505 s,
		// while 50000 s becomes (179600 % 86400) - 43200 = -36400 s.
		off = ((off + 36 * 3600) % 86400 - 12 * 3600) * 1000;
		TimeZone.setDefault(new SimpleTimeZone((int) off, "T"));
	}

	/** Local midnight in epoch seconds, days from today. */
	static long midnight(int days) {
		// Calendar.getInstance uses the shifted default zone, so this is midnight of the clock's
		// day; the milliseconds left set are dropped by the division by 1000.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis() / 1000;
	}

	/** A finger drag by dy pixels (negative: up, to later items). */
	static void drag(View wheel, float dy) {
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 200, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 200 + dy / 2, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 5, 200 + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 5, 200 + dy, 0));
	}

	static int rowHeight(View wheel) {
		int any = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		wheel.measure(any, any);
		// Measured with unspecified specs to get the wheel's natural height; a third of it is one
		// row, which drag uses to move exactly one item.
		return wheel.getMeasuredHeight() / 3; // three rows show
	}

	/**
	 * The start always lies at 39.9087, 116.3975; addr is only its label.
	 */
	static AppointOrderCommitActivity open(String addr) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AppointOrderCommitActivity.class)
				.putExtra(AppointOrderCommitActivity.KEY_CITY_NAME, "北京")
				.putExtra(AppointOrderCommitActivity.KEY_START_ADDR, addr)
				.putExtra(AppointOrderCommitActivity.KEY_START_LATITUDE, 39.9087)
				.putExtra(AppointOrderCommitActivity.KEY_START_LONGITUDE, 116.3975);
		return Robolectric.buildActivity(AppointOrderCommitActivity.class, i).setup().get();
	}

	static String text(AppointOrderCommitActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	static void typeDest(AppointOrderCommitActivity a, String dest) {
		a.findViewById(R.id.endEdit).performClick();
		((TextView) a.findViewById(R.id.endEdit)).setText(dest);
	}

	/** Rows of the address list of the start edit screen. */
	static ArrayList<String> history(AppointOrderCommitActivity a) {
		a.findViewById(R.id.startEdit).performClick();
		ListAdapter ad = ((ListView) a.findViewById(R.id.addrList)).getAdapter();
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; ad != null && i < ad.getCount(); i++)
			rows.add(((POIEntry) ad.getItem(i)).getAddr());
		return rows;
	}

	static void commitAndWait(AppointOrderCommitActivity a) throws Exception {
		ShadowToast.reset();
		a.findViewById(R.id.commitAll).performClick();
		// Ends on whichever comes first, the success title or any toast, since failures are shown
		// as toasts; the reset above keeps an older toast from counting.
		StandIn.waitFor(() -> "提交成功！".equals(dialogTitle()) || ShadowToast.shownToastCount() > 0);
	}

	@Before
	public void setUp() throws Exception {
		StandIn.signIn("13900000005");
		clock(10, 5);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void reserveForTomorrowWithAPoiAndKeepHistory() throws Exception {
		AppointOrderCommitActivity a = open("天安门");
		a.findViewById(R.id.timeEdit).performClick();
		AppointTimePicker picker = (AppointTimePicker) a.findViewById(R.id.timePicker);
		// A 500 px upward drag on the first wheel moves to a later day, and the commit then reads
		// tomorrow at 00:00.
		drag(picker.getChildAt(0), -500);
		a.findViewById(R.id.commitTime).performClick();
		assertEquals("明天  00:00", text(a, R.id.timeEdit));

		typeDest(a, "故宫");
		final ListView list = (ListView) a.findViewById(R.id.addrList);
		// Suggestions for the typed text arrive asynchronously, so the test waits until the list
		// has rows.
		StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("故宫博物院", ((POIEntry) list.getAdapter().getItem(0)).getAddr());
		list.performItemClick(null, 0, 0);
		assertEquals("故宫博物院", text(a, R.id.endEdit));

		commitAndWait(a);
		AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提交成功！", dialogTitle());
		ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> a.isFinishing());

		// Reads the orders back with the signed-in token; index 0 is taken as the order just
		// committed.
		JSONArray mine = new JSONObject(OauthClient.get("http://api.taxi.example/p/order/list", null))
				.getJSONArray("result");
		JSONObject o = mine.getJSONObject(0);
		assertEquals("天安门", o.getString("start_description"));
		assertEquals("故宫博物院", o.getString("dest_description"));
		// The chosen slot is sent as epoch seconds: tomorrow's local midnight in the shifted zone.
		assertEquals(midnight(1), o.getLong("start_time"));
		assertEquals(39.9163, o.getDouble("dest_latitude"), 1e-6);
		assertEquals(116.3972, o.getDouble("dest_longitude"), 1e-6);

		AppointOrderCommitActivity again = open("天安门");
		// Both the destination and the start entered history, destination first, followed by the
		// clear-history row; clicking that row, index 2, empties the list and deletes
		// history_pois.
		assertEquals("[故宫博物院, 天安门, 清空历史]", history(again).toString());
		((ListView) again.findViewById(R.id.addrList)).performItemClick(null, 2, 2);
		assertEquals(0, ((ListView) again.findViewById(R.id.addrList)).getAdapter().getCount());
		assertFalse(new File(again.getFilesDir(), "history_pois").exists());
	}

	@Test
	public void mainScreenFixGivesItsCityAndStartToTheReserveScreen() throws Exception {
		// Both location singletons are rebuilt, so the main screen starts them fresh for this
		// test's application.
		CallTaxiLocationManager places = StandIn.baiduLocation();
		ReflectionHelpers.setStaticField(YcLocationManager.class, "instance", null);
		MainMapActivity main = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		// 上海的定位给上海；离已知地点都远的定位没有城市
		fix(31.2300, 121.4740);
		// Waits on the holder's last location rather than a fixed delay, since a fix reaches it
		// only after the client's scan.
		StandIn.waitFor(() -> places.getLastLocation() != null && "上海".equals(places.getLastLocation().getCity()));
		fix(40.5000, 117.0000);
		StandIn.waitFor(() -> places.getLastLocation().getLatitude() == 40.5);
		assertNull(places.getLastLocation().getCity());
		fix(39.9100, 116.4085);
		StandIn.waitFor(() -> "北京".equals(places.getLastLocation().getCity()));

		// The intent the order button starts carries the last fix, which the reserve screen shows
		// as its start, 北京饭店.
		main.findViewById(R.id.orderbtn).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		AppointOrderCommitActivity a = Robolectric.buildActivity(AppointOrderCommitActivity.class, i).setup().get();
		assertEquals("北京饭店", text(a, R.id.startEdit));
		a.findViewById(R.id.startEdit).performClick();
		((TextView) a.findViewById(R.id.startEdit)).setText("公园");
		final ListView list = (ListView) a.findViewById(R.id.addrList);
		StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ArrayList<String> rows = new ArrayList<String>();
		for (int r = 0; r < list.getAdapter().getCount(); r++)
			rows.add(((POIEntry) list.getAdapter().getItem(r)).getAddr());
		assertEquals("[中山公园, 景山公园, 北海公园]", rows.toString());
	}

	/** A GPS fix given to Android's LocationManager, and the time for the Baidu client to take it. */
	static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);// 百度定位的一个扫描周期
	}

	@Test
	public void pickerOffersTheFirstSlotThirtyMinutesAhead() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Rows are {clock hour, minute, expected hour, minute}: the slot is the minute plus 30,
		// rounded up to a multiple of ten with seconds ignored, so 10:21 gives 10:51 and thus
		// 11:00, while 10:20 gives exactly 10:50.
		int[][] cases = { { 10, 0, 10, 30 }, { 10, 5, 10, 40 }, { 10, 20, 10, 50 }, { 10, 21, 11, 0 },
				{ 10, 50, 11, 20 }, { 10, 55, 11, 30 }, { 22, 55, 23, 30 } };
		for (int[] c : cases) {
			clock(c[0], c[1]);
			AppointTimePicker p = new AppointTimePicker(ctx);
			assertEquals(c[0] + ":" + c[1], String.format("今天  %02d:%02d", c[2], c[3]), p.getTimeString());
			assertEquals(midnight(0) + c[2] * 3600 + c[3] * 60, p.getTimeInSeconds());
		}
		// Past 23:30 the slot rolls over: 23:35 plus 30 is 00:05, rounded up to 00:10, which is
		// 600 s after tomorrow's midnight.
		clock(23, 35);
		AppointTimePicker p = new AppointTimePicker(ctx);
		assertEquals("明天  00:10", p.getTimeString());
		assertEquals(midnight(1) + 600, p.getTimeInSeconds());

		// a later hour offers every minute; back on the first hour the limit returns
		clock(10, 5);
		p.reset();
		View hours = p.getChildAt(1);
		// One row height up selects hour 11 and one row down returns to 10, so the minute is
		// expected to reset to 00 and then go back to 40.
		drag(hours, -rowHeight(hours));
		assertEquals("今天  11:00", p.getTimeString());
		drag(hours, rowHeight(hours));
		assertEquals("今天  10:40", p.getTimeString());
	}

	@Test
	public void historyIsNewestFirstAndKeepsTen() throws Exception {
		ArrayList<POIEntry> old = new ArrayList<POIEntry>();
		// Ten entries fill the history; each lies 0.01 degree further north, so only 地址0 shares
		// the start's coordinates.
		for (int i = 0; i < 10; i++) {
			POIEntry e = new POIEntry();
			e.setCity("北京");
			e.setAddr("地址" + i);
			e.setLatitude(39.9087 + i * 0.01);
			e.setLongitude(116.3975);
			old.add(e);
		}
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history_pois");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
		out.writeObject(old);
		out.close();

		// the start equals 地址0 by its coordinates, the destination is typed by hand
		AppointOrderCommitActivity a = open("地址0");
		a.findViewById(R.id.timeEdit).performClick();
		a.findViewById(R.id.commitTime).performClick();
		typeDest(a, "东单路口");
		a.onBackPressed();
		commitAndWait(a);
		assertEquals("提交成功！", dialogTitle());

		// Ten rows remain: the typed destination, then 地址0 moved up because the start matched it,
		// then the stored entries from 地址9 down, with 地址1 dropped.
		assertEquals("[东单路口, 地址0, 地址9, 地址8, 地址7, 地址6, 地址5, 地址4, 地址3, 地址2, 清空历史]",
				history(open("天安门")).toString());
	}

	@Test
	public void checksBeforeCommitAndOnLeavingAnEditScreen() {
		AppointOrderCommitActivity a = open("天安门");
		// Checks are shown one at a time, the missing time before the missing destination.
		a.findViewById(R.id.commitAll).performClick();
		assertEquals("请选择时间", dialogTitle());
		a.findViewById(R.id.timeEdit).performClick();
		a.findViewById(R.id.commitTime).performClick();
		a.findViewById(R.id.commitAll).performClick();
		assertEquals("请输入目的地", dialogTitle());

		// A one-character start is refused on Back with the short-address dialog and the edit list
		// stays open; the two-character 天坛 passes.
		a.findViewById(R.id.startEdit).performClick();
		((TextView) a.findViewById(R.id.startEdit)).setText("天");
		a.onBackPressed();
		assertEquals(a.getString(R.string.start_address_short), dialogTitle());
		assertTrue(a.findViewById(R.id.addrList).isShown());

		((TextView) a.findViewById(R.id.startEdit)).setText("天坛");
		a.onBackPressed();
		typeDest(a, "x");
		a.onBackPressed();
		assertEquals(a.getString(R.string.dest_address_short), dialogTitle());
	}

	@Test
	public void commitAnswers() throws Exception {
		// 10:20:05 offers 10:50, under 30 minutes ahead: the stand-in answers 462
		clock(10, 20);
		AppointOrderCommitActivity a = open("天安门");
		a.findViewById(R.id.timeEdit).performClick();
		a.findViewById(R.id.commitTime).performClick();
		typeDest(a, "北京站");
		a.onBackPressed();
		commitAndWait(a);
		// This toast uses a custom view, so its text is read from the message TextView, unlike the
		// plain toast checked after the next commit.
		TextView msg = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals("预约时间有误，请检查时间设置后重试！", msg.getText().toString());

		// An empty token makes the service refuse the commit, which the screen reports with the
		// generic request-failed toast.
		CallTaxiApplication.getApplication().setAccessToken("");
		commitAndWait(a);
		assertEquals("请求失败，请检查网络连接!", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the click is refused at once, so no wait is needed.
		shadowOf(cm).setActiveNetworkInfo(null);
		ShadowToast.reset();
		a.findViewById(R.id.commitAll).performClick();
		msg = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message);
		assertEquals(a.getString(R.string.network_unavailable), msg.getText().toString());
	}
}

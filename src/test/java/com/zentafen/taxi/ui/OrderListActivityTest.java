/*
 * Covers the order list screen in two ways. One test signs in and places a voice order and a
 * reservation through OauthClient, so that OrderListActivity loads them from the server, and then
 * cancels, rates and calls from the rows. The other tests feed OrderEntry objects straight into an
 * OrderListAdapter on a bare Activity and check each row's visibility, text, colour and enabled
 * state. Rows are read through getView, mostly with a fresh view, so each check sees the adapter's
 * current data. The default zone is set to New York during each test and put back afterwards.
 */
package com.zentafen.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentafen.taxi.R;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;
import com.zentafen.taxi.model.OrderEntry;
import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.ui.adapter.OrderListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(TaxiTestRunner.class)
public class OrderListActivityTest {

	/**
	 * Captured when the test instance is created, before notInGmt8 changes the default, so
	 * restoreZone can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Activity activity;
	private OrderListAdapter adapter;

	@Before
	public void notInGmt8() { // 行里的时间按 GMT+8 显示，与本机时区无关
		// Any zone other than UTC+8 would do; New York's offset makes a local-time formatting
		// mistake show in the hour, and sometimes in the date.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void restoreZone() { TimeZone.setDefault(zone); }

	/**
	 * Turns alternating key and value arguments into request pairs; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static List<NameValuePair> pairs(String... kv) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2)
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		return p;
	}

	/** 像 App 那样叫一辆车（语音上传后轮询三次状态），返回已被司机接的订单号。 */
	private static String acceptedVoiceOrder() throws Exception {
		// The voice file holds only the AMR header; it is uploaded as the dest_voice field of a
		// multipart create request.
		File amr = File.createTempFile("voice", ".amr");
		FileOutputStream out = new FileOutputStream(amr);
		out.write("#!AMR\n".getBytes());
		out.close();
		String id = new JSONObject(OauthClient.postMutiPicFile("https://open.ride-service.example/p/order/create",
				pairs("latitude", "39.9087", "longitude", "116.3975", "start_description", "天安门", "reward", "0",
						"dest_voice", amr.getPath()))).getJSONObject("result").getString("order_id");
		// The order id from the create response is queried three times before it is returned.
		for (int i = 0; i < 3; i++)
			OauthClient.post("http://api.taxi-service.example/p/order/get-Status", pairs("order_id", id));
		return id;
	}

	/**
	 * Creates a reservation from the two stations' descriptions, with start_time as epoch seconds,
	 * and returns its order id.
	 */
	private static String reservation(long startTime) throws Exception {
		return new JSONObject(OauthClient.get("http://api.taxi.example/p/order/reserve-Order", pairs(
				"start_description", "北京站", "dest_description", "首都机场", "start_time", "" + startTime)))
				.getJSONObject("result").getString("order_id");
	}

	/**
	 * A null convertView makes the adapter inflate a new row on each call, so nothing carries over
	 * from earlier rows.
	 */
	private View row(int i) {
		return adapter.getView(i, null, null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Formats epoch seconds at a fixed UTC+8 offset, which gives the expected row text whatever
	 * the JVM zone is.
	 */
	private static String gmt8(long seconds, String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.ofHours(8))
				.format(Instant.ofEpochSecond(seconds));
	}

	private void waitToast(final String text) throws Exception {
		// Passes once a custom toast showing the given text in its R.id.message view has appeared.
		StandIn.waitFor(() -> ShadowToast.showedCustomToast(text, R.id.message));
	}

	/**
	 * Opens the rating popup from the row's evaluate button, then clicks one of its buttons in the
	 * application's latest popup window.
	 */
	private void rate(int index, int button) {
		row(index).findViewById(R.id.evaluate).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(button).performClick();
	}

	@Test
	public void myOrdersCancelRateAndCall() throws Exception {
		StandIn.signIn("13900000011");
		String voiceId = acceptedVoiceOrder();
		// The pickup is two hours (7200 s) ahead, in epoch seconds like the server's times.
		long start = System.currentTimeMillis() / 1000 + 2 * 3600;
		reservation(start);
		activity = Robolectric.setupActivity(OrderListActivity.class);
		adapter = (OrderListAdapter) ((ListView) activity.findViewById(R.id.orderList)).getAdapter();
		// Both orders must arrive from the server before any row is read.
		StandIn.waitFor(() -> adapter.getCount() == 2);

		// 最新的在前：预约单，然后是语音订单
		OrderEntry booked = (OrderEntry) adapter.getItem(0), voice = (OrderEntry) adapter.getItem(1);
		View r = row(0);
		// The reservation row shows its pickup time as MM-dd HH:mm and its creation time split
		// into HH:mm and yyyy-MM-dd.
		assertEquals(gmt8(start, "MM-dd HH:mm"), text(r, R.id.getOnTime));
		assertEquals(gmt8(booked.getCreateTime(), "HH:mm"), text(r, R.id.time));
		assertEquals(gmt8(booked.getCreateTime(), "yyyy-MM-dd"), text(r, R.id.date));
		r = row(1);
		assertEquals(voiceId, voice.getId());
		assertEquals(gmt8(voice.getCreateTime(), "HH:mm"), text(r, R.id.time));
		assertEquals("天安门", text(r, R.id.address));
		// The driver cell holds the name and the plate separated by four spaces.
		assertEquals("王建国    京B12345", text(r, R.id.driver));

		// Cancelling needs the dialog's positive button; afterwards row 0 shows its status in
		// place of the cancel button.
		row(0).findViewById(R.id.cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("取消成功。");
		assertFalse(shown(row(0), R.id.cancel));
		assertTrue(shown(row(0), R.id.status));

		rate(1, R.id.assess_1);
		// Choosing assess_1 stores assess 1 on the entry; after that the button reads the rating
		// and is disabled.
		StandIn.waitFor(() -> voice.getAssess() == 1);
		assertEquals("好评", text(row(1), R.id.evaluate));
		assertFalse(row(1).findViewById(R.id.evaluate).isEnabled());
		// The server's own list confirms the rating; its entry 1 is the same voice order, listed
		// newest first like the adapter.
		JSONObject listed = new JSONObject(OauthClient.get("http://open.service.example/p/order/list", null))
				.getJSONArray("result").getJSONObject(1);
		assertEquals(1, listed.getInt("assess"));

		// Call opens the dialer with the accepting driver's number through ACTION_DIAL rather than
		// calling directly.
		row(1).findViewById(R.id.call).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13810000001", dial.getDataString());
	}

	/**
	 * The order of these ids gives the character positions in each visibility string of
	 * rowFollowsTypeAndStatusOnARecycledView.
	 */
	private static final int[] IDS = { R.id.address, R.id.yuyueLayout, R.id.start, R.id.end, R.id.driver,
			R.id.call, R.id.evaluate, R.id.status, R.id.cancel };

	/**
	 * Every entry gets the same driver, so the driver cell's text is fixed; only id, type, status,
	 * the two times and assess vary.
	 */
	private OrderEntry order(String id, int type, int status, long created, long start, int assess) {
		OrderEntry o = new OrderEntry();
		o.setId(id);
		o.setType(type);
		o.setStatus(status);
		o.setCreateTime(created);
		o.setStartTime(start);
		o.setAssess(assess);
		OrderEntry.DriverEntry d = new OrderEntry.DriverEntry();
		d.setName("王建国");
		d.setPlate("京B12345");
		o.setDriver(d);
		return o;
	}

	private void bind(OrderEntry... orders) {
		List<OrderEntry> list = new ArrayList<OrderEntry>();
		for (OrderEntry o : orders)
			list.add(o);
		// A plain Activity only supplies a Context for inflating rows; OrderListActivity is not
		// involved.
		activity = Robolectric.setupActivity(Activity.class);
		adapter = new OrderListAdapter(list, activity);
	}

	@Test
	public void rowFollowsTypeAndStatusOnARecycledView() {
		long now = System.currentTimeMillis() / 1000;
		// 每行：类型、状态、可见的控件（address yuyue start end driver call evaluate status cancel）
		int[][] cases = { { 1, 3 }, { 2, 1 }, { 2, 3 }, { 2, 7 }, { 1, 2 }, { 2, 2 }, { 2, 4 }, { 0, 0 }, { 2, 1 } };
		String[] shown = { "100011100", "011100001", "011111100", "011100010", "100011100", "011100001",
				"011111100", "011100010", "011100001" };
		OrderEntry[] orders = new OrderEntry[cases.length];
		for (int i = 0; i < cases.length; i++)
			orders[i] = order("o" + i, cases[i][0], cases[i][1], now, now, 0);
		bind(orders);
		int yellow = activity.getResources().getColor(R.color.yellow_text);
		View v = null;
		for (int i = 0; i < cases.length; i++) {
			// Passing the previous row back as convertView makes the adapter reuse one view, so
			// every row must reset whatever the row before it changed; the last case repeats type
			// 2, status 1 after type 0, status 0 to check this.
			v = adapter.getView(i, v, null);
			StringBuilder b = new StringBuilder();
			for (int id : IDS)
				b.append(shown(v, id) ? '1' : '0');
			assertEquals("type " + cases[i][0] + " status " + cases[i][1], shown[i], b.toString());
			if (shown(v, R.id.driver)) {
				assertEquals("王建国    京B12345", text(v, R.id.driver));
				// Rows of type 1 show the driver in white, and all other rows use the yellow text
				// colour.
				assertEquals(cases[i][0] == 1 ? 0xFFFFFFFF : yellow,
						((TextView) v.findViewById(R.id.driver)).getCurrentTextColor());
			}
		}
	}

	@Test
	public void callIsEnabledForOneDay() {
		long now = System.currentTimeMillis() / 1000, day = 24 * 3600;
		// 当前订单按下单时间算，预约单按上车时间算
		bind(order("a", 1, 3, now - day + 100, now, 0), order("b", 1, 3, now - day - 100, now, 0),
				order("c", 2, 3, now - 2 * day, now + 3600, 0), order("d", 2, 4, now, now - day - 100, 0));
		boolean[] enabled = { true, false, true, false };
		for (int i = 0; i < enabled.length; i++)
			assertEquals("row " + i, enabled[i], row(i).findViewById(R.id.call).isEnabled());
	}

	@Test
	public void assessShowsTheRating() {
		long now = System.currentTimeMillis() / 1000;
		// The assess values 0, 1, 3 and 4 correspond in order to the four texts below; 2 is not
		// covered.
		bind(order("a", 1, 3, now, now, 0), order("b", 1, 3, now, now, 1), order("c", 1, 3, now, now, 3),
				order("d", 1, 3, now, now, 4));
		String[] texts = { "未评价", "好评", "差评", "未上车" };
		int orange = activity.getResources().getColor(R.color.orange_text);
		for (int i = 0; i < texts.length; i++) {
			TextView evaluate = (TextView) row(i).findViewById(R.id.evaluate);
			assertEquals(texts[i], evaluate.getText().toString());
			// Only the unrated row is enabled and white; the rated rows use the orange colour.
			assertEquals(i == 0, evaluate.isEnabled());
			assertEquals(i == 0 ? 0xFFFFFFFF : orange, evaluate.getCurrentTextColor());
		}
	}

	@Test
	public void cancelRefusedAndRatingReplies() throws Exception {
		StandIn.signIn("13900000012");
		String voiceId = acceptedVoiceOrder();
		String bookedId = reservation(System.currentTimeMillis() / 1000 + 2 * 3600);
		long now = System.currentTimeMillis() / 1000;
		// 列表里还是待接单的预约，服务器上已被司机接走；一张没有司机的单；一张已接的单
		OrderEntry taken = order(voiceId, 2, 1, now, now, 0), noDriver = order(bookedId, 2, 3, now, now, 0),
				rated = order(voiceId, 1, 3, now, now, 0), unknown = order("no-such-order", 2, 1, now, now, 0);
		bind(taken, noDriver, rated, unknown);

		row(0).findViewById(R.id.cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("已经有司机接单，取消失败。");
		// A refused cancel still updates the entry to the server's status 3 and hides the cancel
		// button.
		assertEquals(3, taken.getStatus());
		assertFalse(shown(row(0), R.id.cancel));

		rate(1, R.id.assess_1);
		// Rating an order that has no driver is refused, leaving assess and the button text
		// unchanged.
		waitToast("订单未完成，不能评价");
		assertEquals(0, noDriver.getAssess());
		assertEquals("未评价", text(row(1), R.id.evaluate));

		rate(2, R.id.assess_2);
		// assess_2 records assess 3, shown as the negative rating text.
		StandIn.waitFor(() -> rated.getAssess() == 3);
		assertEquals("差评", text(row(2), R.id.evaluate));

		row(3).findViewById(R.id.cancel).performClick(); // 服务器不认识这张单：不算取消
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("订单不存在");
		// The entry keeps status 1 because the server did not confirm a cancel.
		assertEquals(1, unknown.getStatus());
	}
}

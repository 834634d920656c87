/*
 * Runs WaitingProgressActivity from an intent shaped like the map screen's, with a signed-in user
 * and a one-second AMR file at the recording path. Each order is followed through the server: the
 * driver count, the countdown and progress arc, the priced resend, cancelling and the result code
 * the activity finishes with. Timer ticks are injected as handler messages and processed by idling
 * the main looper instead of waiting real seconds. Helpers read the private order id by reflection
 * and query order status directly, and tearDown destroys any activity a test leaves running.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.R;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;
import com.zentafen.taxi.model.AcceptOrder;
import com.zentafen.taxi.oauth.OauthClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The waiting screen against the service stand-in, from the recorded AMR to the driver's acceptance. */
@RunWith(TaxiTestRunner.class)
public class WaitingProgressActivityTest {

	private static final String STATUS_URL = "http://api.taxi-service.example/p/order/get-Status";
	private ActivityController<WaitingProgressActivity> controller;
	private WaitingProgressActivity a;

	@Before
	public void setUp() throws Exception {
		StandIn.signIn("13912340003");
		// The file is written where MainMapActivity.getRecordAmrFilePath points, after its
		// directory has been created.
		File amr = new File(MainMapActivity.getRecordAmrFilePath());
		amr.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(amr);
		out.write("#!AMR\n".getBytes("US-ASCII"));
		// Each frame is one header byte plus 31 zero bytes, 32 bytes in all, so the file holds the
		// 6-byte header plus 1600 bytes.
		for (int i = 0; i < 50; i++) { // 50 帧 12.2kbit/s 的静音帧, 1 秒
			out.write(0x3c);
			out.write(new byte[31]);
		}
		out.close();
	}

	@After
	public void tearDown() {
		// Tests that destroy the activity themselves set controller to null, so it is not
		// destroyed twice.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Builds the intent with nine drivers and a string HashMap of parameters with reward 0, then
	 * runs the activity through setup().
	 */
	private void start(String lat, String lng) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("latitude", lat);
		p.put("longitude", lng);
		p.put("start_description", "天安门广场");
		p.put("reward", "0");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WaitingProgressActivity.class)
				.putExtra("drivers", 9).putExtra("params", p);
		controller = Robolectric.buildActivity(WaitingProgressActivity.class, i).setup();
		a = controller.get();
	}

	private TextView text(int id) {
		return (TextView) a.findViewById(id);
	}

	private void waitForText(final int id, final String s) throws Exception {
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(id).getText().toString().contains(s);
			}
		});
	}

	private void waitForVisible(final int id) throws Exception {
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}

	/**
	 * Waits for finish() and then checks the code that was passed to setResult.
	 */
	private void waitForResult(int code) throws Exception {
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		assertEquals(code, shadowOf(a).getResultCode());
	}

	/** 30 秒的倒计时：计时器每秒发给 handler 的 TIMER_COUNT_DOWN。 */
	private void pass30Seconds() {
		for (int i = 0; i < 30; i++) {
			// Thirty what=1 messages are queued and then handled in one idle, as if 30 one-second
			// ticks had fired.
			a.mHandler.sendEmptyMessage(1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String orderId() throws Exception {
		// mOrderId is private; the pricing tests compare it before and after a resend.
		Field f = WaitingProgressActivity.class.getDeclaredField("mOrderId");
		f.setAccessible(true);
		return (String) f.get(a);
	}

	/**
	 * Queries status directly; each call is itself a status request to the server.
	 */
	private JSONObject status(String orderId) throws Exception {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("order_id", orderId));
		return new JSONObject(OauthClient.post(STATUS_URL, p)).getJSONObject("result");
	}

	/**
	 * Reads the latest toast's custom R.id.message text; if no toast was shown, getLatestToast is
	 * null and this throws.
	 */
	private void assertToast(String s) {
		assertEquals(s, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void nearTiananmenTheNearestDriverAccepts() throws Exception {
		// The screen is reported off, so after acceptance the activity's own wake lock is expected
		// to be held.
		shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE))
				.setIsScreenOn(false);
		start("39.9087", "116.3975");
		// The message first uses the drivers extra, 9; the server's count of 7 replaces it later.
		assertEquals("订单已发送给附近 9 辆出租车", text(R.id.order_sended_msg).getText().toString());
		waitForText(R.id.order_sended_msg, " 7 辆"); // d01-d07 在 5 公里内
		assertFalse("未锁屏时不该点亮屏幕", CallTaxiApplication.getApplication().getWakelock().isHeld());
		// Waiting for 88" lets at least one tick pass; left is read back in case more ticks have
		// passed.
		waitForText(R.id.timer_countdown, "88\"");
		int left = Integer.parseInt(text(R.id.timer_countdown).getText().toString().replace("\"", ""));
		Canvas c = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		a.findViewById(R.id.waiting_progress).draw(c);
		// Arc 1's sweep grows by 10 per second out of 900 per full turn: with left at 88 it is (89
		// - 88) * 10 * 360 / 900 = 4 degrees, and with left at 80 it is 36.
		assertEquals((89 - left) * 10 * 360f / 900, shadowOf(c).getDrawnArc(1).sweepAngle, 0.01f);

		waitForResult(WaitingProgressActivity.ORDER_ACCEPTED_STATUS);
		Intent r = shadowOf(a).getResultIntent();
		AcceptOrder ao = (AcceptOrder) r.getSerializableExtra("order");
		assertEquals("王建国", ao.getName());
		assertEquals("京B12345", ao.getPlate());
		assertEquals(39.9150, ao.getLatitude(), 1e-9);
		assertEquals(116.3990, ao.getLongitude(), 1e-9);
		// The order id returned with the result has status 3 on the server.
		assertEquals(3, status(r.getStringExtra("orderId")).getInt("status"));
		PowerManager.WakeLock lock = ReflectionHelpers.getField(a, "mLock"); // 灭屏时接单点亮屏幕
		assertTrue(lock.isHeld());
		// Destroying here and setting controller to null lets the test check the wake lock right
		// after it is released.
		controller.pause().stop().destroy();
		controller = null;
		assertFalse("关闭后该放开唤醒锁", lock.isHeld());
	}

	@Test
	public void noDriverWithin5kmShowsTheFailedLayoutAndItsCancelCloses() throws Exception {
		// No driver is within 5 km of this point.
		start("40.5000", "117.0000");
		waitForVisible(R.id.order_failed_layout);
		assertEquals(View.GONE, a.findViewById(R.id.loadingLayout).getVisibility());
		assertToast(a.getString(R.string.no_car_notify));
		a.findViewById(R.id.cancelBtn).performClick();
		waitForResult(WaitingProgressActivity.ORDER_FAILED_RESULTCODE);
	}

	@Test
	public void farDriverAcceptsOnlyAfterResendWithPrice10() throws Exception {
		// Only one driver is counted near this point.
		start("40.1300", "116.6500");
		waitForText(R.id.order_sended_msg, " 1 辆");
		String first = orderId();
		Thread.sleep(5000); // 三次以上的状态查询：3.5 公里外的司机不接 0 元的单
		// Idling after the real-time pause handles any messages posted meanwhile.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		// The priced-resend option stays hidden until 30 seconds have passed.
		assertEquals(View.GONE, a.findViewById(R.id.priced_resend).getVisibility());

		pass30Seconds();
		assertEquals(View.VISIBLE, a.findViewById(R.id.priced_resend).getVisibility());
		a.findViewById(R.id.priced_resend).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.addprice_layout).getVisibility());
		// The chosen price turns white, while price0 keeps the reward colour.
		a.findViewById(R.id.price10).performClick();
		assertEquals(a.getResources().getColor(R.color.white), text(R.id.price10).getCurrentTextColor());
		assertEquals(a.getResources().getColor(R.color.main_reward), text(R.id.price0).getCurrentTextColor());
		a.findViewById(R.id.addPriceResendBtn).performClick();

		waitForResult(WaitingProgressActivity.ORDER_ACCEPTED_STATUS);
		AcceptOrder ao = (AcceptOrder) shadowOf(a).getResultIntent().getSerializableExtra("order");
		assertEquals("孙海涛", ao.getName());
		assertEquals("京B89012", ao.getPlate());
		assertEquals(7, status(first).getInt("status")); // 第一张单已取消
		assertFalse(first.equals(orderId()));
		controller.pause().stop().destroy();
		controller = null;
		// The idle and the 2.5 s pause give any pending status poll a chance to be queued again
		// before the check that none is.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(2500);
		assertFalse("关闭后不该再查询订单状态", a.mHandler.hasMessages(5)); // GET_DRIVER_STATUS
	}

	@Test
	public void cancelAfterThePricingCountdownRanOutCloses() throws Exception {
		start("40.1300", "116.6500");
		waitForText(R.id.order_sended_msg, " 1 辆");
		String first = orderId();
		pass30Seconds();
		a.findViewById(R.id.priced_resend).performClick();
		// Sixty-one what=2 messages run out the pricing page's countdown.
		for (int i = 0; i < 61; i++) {
			a.mHandler.sendEmptyMessage(2); // CONTINUE_WAITING_TIME_COUNT_DOWN：加价页的倒计时走完
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.order_failed_layout).getVisibility());
		a.findViewById(R.id.cancelBtn).performClick();
		waitForResult(WaitingProgressActivity.ORDER_FAILED_RESULTCODE);
		// Running out the pricing countdown and then cancelling cancels the first order on the
		// server.
		assertEquals(7, status(first).getInt("status"));
		assertEquals("没有重发新单", first, orderId());
	}

	@Test
	public void backAsksOnlyAfter30SecondsAndCancels() throws Exception {
		start("40.1300", "116.6500");
		waitForText(R.id.order_sended_msg, " 1 辆");
		// Before 30 seconds, Back does nothing: no dialog appears and the activity keeps running.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(a.isFinishing());

		pass30Seconds();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// Confirming cancels the order on the server and finishes with the failed result code.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForResult(WaitingProgressActivity.ORDER_FAILED_RESULTCODE);
		assertEquals(7, status(orderId()).getInt("status"));
	}

	@Test
	public void cancelAfterAcceptanceGets470AndTheDriverStillComes() throws Exception {
		start("39.9087", "116.3975");
		waitForText(R.id.order_sended_msg, " 7 辆");
		String id = orderId();
		int s = 0;
		// These direct queries make the driver accept before the user tries to cancel.
		for (int i = 0; i < 3 && s != 3; i++) { // 司机最迟在第三次查询时接单
			s = status(id).getInt("status");
		}
		assertEquals(3, s);
		pass30Seconds();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server refuses the cancel, so the activity returns the accepted result and a toast
		// reports it; the toast can appear after finish(), hence the separate wait.
		waitForResult(WaitingProgressActivity.ORDER_ACCEPTED_STATUS);
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertToast("已经有司机接单，取消失败");
	}
}

/*
 * Exercises CommonService and AsynHttpLoading against standin.TaxiServer and checks a few pure
 * rules of POIEntry.equals and Util. The get helper runs one CommonService request and blocks in
 * StandIn.waitFor until a callback has written outcome, which the assertions then read. The tests
 * expect success with a good token, fail code 1 for a body that is not JSON, and, with an expired
 * token, fail code 0, an emptied stored token and an oauth broadcast.
 */
package com.zentafen.taxi.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;
import com.zentafen.taxi.http.AsynHttpLoading;
import com.zentafen.taxi.model.POIEntry;
import com.zentafen.taxi.net.service.CommonService;
import com.zentafen.taxi.util.Util;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The HTTP helpers' answers and fail codes, the 401 rule, and small helper rules. */
@RunWith(TaxiTestRunner.class)
public class HttpHelpersTest {

	/**
	 * One slot shared by the anonymous callbacks and the test thread; null means no callback has
	 * run yet.
	 */
	private final String[] outcome = new String[1];

	private void get(Activity a, String url) throws Exception {
		// Cleared before each request so the wait cannot return on the previous call's result.
		outcome[0] = null;
		CommonService s = new CommonService(a, new CommonService.CommonCallback() {
			public void onCommonSuccess(JSONObject r) {
				outcome[0] = "ok " + r.optInt("ret_code");
			}

			public void onCommonFail(int code, String msg) {
				outcome[0] = "fail " + code;
			}
		});
		s.setRequestParams(url, null);
		s.execute("");
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return outcome[0] != null;
			}
		});
	}

	@Test
	public void failCodesAndExpiredToken() throws Exception {
		// signIn stores a valid token, so the first order list call is expected to succeed.
		StandIn.signIn("13900000011");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		get(a, "http://open.service.example/p/order/list");
		assertEquals("ok 200", outcome[0]);
		get(a, "http://open.taxi-app.example/p/media?id=driver-head");
		assertEquals("fail 1", outcome[0]); // not JSON
		final boolean[] told = new boolean[1];
		// Registered before the expired token is set, so the broadcast that the refused request
		// causes is caught.
		a.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				told[0] = true;
			}
		}, new IntentFilter("com.zentafen.exception.oauth"));
		CallTaxiApplication.getApplication().setAccessToken("expired");
		get(a, "http://open.service.example/p/order/list");
		assertEquals("fail 0", outcome[0]);
		assertEquals("", CallTaxiApplication.getApplication().getAccessToken());
		assertTrue(told[0]);
	}

	@Test
	public void asynHttpLoadingSplitsOnRetCode() throws Exception {
		StandIn.start();
		final String[] got = new String[1];
		AsynHttpLoading.HttpLoadReponse r = new AsynHttpLoading.HttpLoadReponse() {
			public void loadSuccess(String result) {
				got[0] = "ok";
			}

			public void loadfailed(String errorMessage, String result) {
				got[0] = "failed";
			}
		};
		// {path, latitude, outcome}; the order list refuses a caller without a token, so its body is not JSON
		String[][] cases = { { "/p/driver/nearby", "39.9087", "ok" }, { "/p/driver/nearby", "x", "failed" },
				{ "/p/order/list", "39.9087", "failed" } };
		// Each case builds a new task and clears got, so the wait ends only on this case's answer;
		// a latitude that is not a number is expected to fail.
		for (String[] c : cases) {
			ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("latitude", c[1]));
			p.add(new BasicNameValuePair("longitude", "116.3975"));
			AsynHttpLoading task = new AsynHttpLoading(null);
			task.setHttpLoadRes(r);
			got[0] = null;
			task.execute(c[0], p);
			StandIn.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return got[0] != null;
				}
			});
			assertEquals(c[0] + " " + c[1], c[2], got[0]);
		}
	}

	@Test
	public void smallHelperRules() {
		POIEntry a = new POIEntry(), b = new POIEntry();
		a.setCity("北京");
		a.setLatitude(39.9000001);
		b.setCity("北京");
		b.setLatitude(39.9000004);
		assertTrue(a.equals(b)); // compared in micro-degrees
		b.setCity(null);
		b.setAddr("天安门");
		assertFalse(a.equals(b)); // one has a city, the other not
		assertEquals("1.0", Util.getTimeInMinute(0.1));
		assertEquals("14.3", Util.getTimeInMinute(3.0));
		// Identical points are expected to give exactly 0.1 km, not zero.
		assertEquals(0.1, Util.getDistanceInKiloMeter(116.4, 39.9, 116.4, 39.9), 0);
		// longitude first, as the parameters are named: one degree north is about 111 km
		assertEquals(111.0, Util.getDistanceInKiloMeter(116.4, 39.9, 116.4, 40.9), 0.5);
		// At latitude 39.9, 0.01 degree of longitude is about 111.3 km × cos 39.9° × 0.01 ≈ 0.854
		// km, hence 854 m within 2.
		assertEquals(854, Util.getDistanceInMeter(116.4, 39.9, 116.41, 39.9), 2);
	}
}

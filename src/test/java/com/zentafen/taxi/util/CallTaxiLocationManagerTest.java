/*
 * Drives the application's location holder end to end: a second listener on the holder's own Baidu
 * client records every report, network fixes are pushed through Robolectric's shadow
 * LocationManager, and each fix step blocks until the record shows that fix before the holder's
 * stored location is checked.
 */
package com.zentafen.taxi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The Baidu holder the application starts keeps the last fix whose coordinates are above 1. */
@RunWith(TaxiTestRunner.class)
public class CallTaxiLocationManagerTest {

	/**
	 * Filled on the main looper by the test's listener; it is never cleared, so fix only looks at
	 * its last entry.
	 */
	private final List<BDLocation> reported = new ArrayList<BDLocation>();

	/** A network fix, then waits until the client has reported it (after the holder's listener). */
	private void fix(LocationManager lm, double lat, double lng, long time) throws Exception {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		shadowOf(lm).simulateLocation(l);
		// The address lookup that follows the scan runs on its own thread, so the report may still
		// be pending after the looper is idled.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);// 一个扫描周期
		// Matching the latitude tells this fix's report apart from earlier ones; for example,
		// after 39.9 the last entry differs from 0 until the new report arrives.
		StandIn.waitFor(() -> !reported.isEmpty() && reported.get(reported.size() - 1).getLatitude() == lat);
	}

	@Test
	public void keepsOnlyFixesAboveOne() throws Exception {
		CallTaxiApplication app = CallTaxiApplication.getApplication();
		CallTaxiLocationManager m = StandIn.baiduLocation();
		// The listener below joins the same client the holder listens on, and it is registered
		// after the holder's, so the holder has already seen each fix once the record shows it.
		LocationClient client = ReflectionHelpers.getField(m, "client");
		client.registerLocationListener(new BDLocationListener() {
			public void onReceiveLocation(BDLocation location) {
				reported.add(location);
			}

			public void onReceivePoi(BDLocation location) {
			}
		});
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		// A latitude of 0.5 is not above 1, so nothing is kept yet.
		fix(lm, 0.5, 116.4, 1000);
		assertNull(m.getLastLocation());
		fix(lm, 39.9, 116.4, 2000);
		assertEquals(39.9, m.getLastLocation().getLatitude(), 1e-9);
		// This fix is rejected, so both coordinates of the earlier fix must remain.
		fix(lm, 0, 0, 3000);
		assertEquals(39.9, m.getLastLocation().getLatitude(), 1e-9);
		assertEquals(116.4, m.getLastLocation().getLongitude(), 1e-9);
	}
}

package com.zentafen.taxi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.TaxiTestRunner;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** J10: the Baidu holder the application starts keeps the last fix whose coordinates are above 1. */
@RunWith(TaxiTestRunner.class)
public class CallTaxiLocationManagerTest {

	private static void fix(LocationManager lm, double lat, double lng, long time) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);// 一个扫描周期
	}

	@Test
	public void keepsOnlyFixesAboveOne() {
		CallTaxiApplication app = CallTaxiApplication.getApplication();
		// 单例跨测试留存：换成本测试的应用，再像 CallTaxiApplication.onCreate 那样开启
		ReflectionHelpers.setStaticField(CallTaxiLocationManager.class, "instance", null);
		ReflectionHelpers.setStaticField(CallTaxiLocationManager.class, "isStart", false);
		CallTaxiLocationManager m = CallTaxiLocationManager.getInstance(app);
		m.start();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		fix(lm, 0.5, 116.4, 1000);
		assertNull(m.getLastLocation());
		fix(lm, 39.9, 116.4, 2000);
		assertEquals(39.9, m.getLastLocation().getLatitude(), 1e-9);
		fix(lm, 0, 0, 3000);
		assertEquals(39.9, m.getLastLocation().getLatitude(), 1e-9);
		assertEquals(116.4, m.getLastLocation().getLongitude(), 1e-9);
	}
}

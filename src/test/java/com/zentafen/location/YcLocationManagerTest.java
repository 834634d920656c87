/*
 * Tests YcLocationManager's rules under Robolectric. These cover how isBetterLocation ranks fixes,
 * the rejection of a non-GPS fix more than 100 km from the last one, a history of ten fixes, a
 * delayed fallback that adds one GPS location request, and what destroy stops. setUp clears the
 * singleton field so each test gets a fresh manager from getInstance. gpsRequests counts GPS
 * requests on the shadowed LocationManager and is compared before and after the main looper is
 * advanced.
 */
package com.zentafen.location;

import static com.zentafen.location.YcLocationManager.isBetterLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.LocationManager;

import com.zentafen.taxi.GpsStatusShadow;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** YcLocationManager's rules: the better fix, the 100 km jump, the history, the fallbacks. */
@RunWith(TaxiTestRunner.class)
public class YcLocationManagerTest {
	private Context context;
	private YcLocationManager yc;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// 单例跨测试留存：每个测试重新构造
		ReflectionHelpers.setStaticField(YcLocationManager.class, "instance", null);
		yc = YcLocationManager.getInstance(context);
	}

	/**
	 * Builds a fix at a fixed longitude, so distances depend on latitude alone: one degree is
	 * about 111 km.
	 */
	private static ZentafenLocation fix(String provider, double lat, long time, float accuracy) {
		ZentafenLocation l = new ZentafenLocation(provider);
		l.setLatitude(lat);
		l.setLongitude(116.4);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void betterLocation() {
		// Each case is read against net, which has accuracy 100 at time t. Times are in
		// milliseconds, so 61000 is just over a minute and 300000 is five minutes.
		long t = 10000000;
		ZentafenLocation net = fix("network", 39.9, t, 100);
		assertTrue(isBetterLocation(net, null));
		// The GPS fix wins even though it is five minutes older and five times less accurate.
		assertTrue("GPS beats non-GPS", isBetterLocation(fix("gps", 39.9, t - 300000, 500), net));
		assertTrue("over a minute newer", isBetterLocation(fix("yc_wifi", 39.9, t + 61000, 900), net));
		assertFalse("over a minute older", isBetterLocation(fix("network", 39.9, t - 61000, 10), net));
		// A yc_wifi fix that is newer and ten times more accurate still loses to a network fix,
		// yet on the next line a yc_wifi fix replaces a yc_station one.
		assertFalse("own lookup vs platform fix", isBetterLocation(fix("yc_wifi", 39.9, t + 1000, 10), net));
		assertTrue("replaces own lookup", isBetterLocation(fix("yc_wifi", 39.9, t + 1000, 80), fix("yc_station", 39.9, t, 500)));
		// Accuracy 50 beats 100 even though the fix is a second older.
		assertTrue("older but more accurate", isBetterLocation(fix("network", 39.9, t - 1000, 50), net));
		// For a newer fix from the same provider, accuracy 250 against 100 is accepted while 400
		// on the next line is not, so the limit lies between those values.
		assertTrue("newer, same provider, a little worse", isBetterLocation(fix("network", 39.9, t + 1000, 250), net));
		assertFalse("newer, much worse", isBetterLocation(fix("network", 39.9, t + 1000, 400), net));
		// The same newer fix with accuracy 250 is refused when it comes from another provider, so
		// that tolerance applies only within one provider.
		assertFalse("newer, worse, other provider", isBetterLocation(fix("mapabc", 39.9, t + 1000, 250), net));
	}

	@Test
	public void nonGpsJumpOver100kmIgnored() {
		long now = System.currentTimeMillis();
		yc.onLocationChanged(fix("network", 39.9, now, 100));
		yc.onLocationChanged(fix("network", 41.9, now + 1000, 50));// 约 222 km
		// Two degrees of latitude is beyond 100 km, so the network fix is dropped and the first
		// one stays; a GPS fix at the same spot is then accepted.
		assertEquals(39.9, yc.getLastZentafenLocation().getLatitude(), 1e-9);
		yc.onLocationChanged(fix("gps", 41.9, now + 2000, 50));
		assertEquals(41.9, yc.getLastZentafenLocation().getLatitude(), 1e-9);
	}

	@Test
	public void historyKeepsTen() {
		long now = System.currentTimeMillis();
		// One GPS fix is followed by nine network fixes, each over a minute newer. With ten
		// entries the GPS fix is still held, and the eleventh pushes it out.
		yc.onLocationChanged(fix("gps", 39.9, now, 10));
		for (int i = 1; i <= 9; i++) {
			yc.onLocationChanged(fix("network", 39.9, now + i * 61000L, 100));
		}
		assertNotNull(yc.getLastGpsLocation());
		yc.onLocationChanged(fix("network", 39.9, now + 10 * 61000L, 100));
		assertNull(yc.getLastGpsLocation());
	}

	private int gpsRequests() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
	}

	private YcLocationManager renew() {
		ReflectionHelpers.setStaticField(YcLocationManager.class, "instance", null);
		return YcLocationManager.getInstance(context);
	}

	@Test
	public void mapabcWhenNoFixOrStale() {
		// Counts are compared with n, because requests from earlier setup may already exist.
		int n = gpsRequests();
		// A fix 61 seconds old counts as stale. After ten seconds one fallback GPS request has
		// been added, and twenty more seconds add none, so the fallback is created only once.
		yc.onLocationChanged(fix("network", 39.9, System.currentTimeMillis() - 61000, 100));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("stale fix", n + 1, gpsRequests());
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertEquals("one mapabc manager", n + 1, gpsRequests());
		// A fresh manager with a current fix adds no request, while one with no fix at all adds
		// one.
		yc = renew();
		n = gpsRequests();
		yc.onLocationChanged(fix("network", 39.9, System.currentTimeMillis(), 100));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("fresh fix", n, gpsRequests());
		renew();
		n = gpsRequests();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("no fix", n + 1, gpsRequests());
	}

	@Test
	public void destroyStopsChecksSatellitesAndTheTimeThread() throws Exception {
		StandIn.start();
		// Reads the private verifyTimeThread so the test can check that it ends after destroy.
		final Thread ntp = ReflectionHelpers.getField(yc, "verifyTimeThread");
		final int[] satellites = { 0 };
		yc.registerGpsSatelliteChange(new YcLocationManager.GpsStatusListener() {
			public void onSatelliteChange(int count) {
				satellites[0]++;
			}
		});
		// Waits until the thread is parked in a timed wait before calling destroy.
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ntp.getState() == Thread.State.TIMED_WAITING;
			}
		});
		// After destroy, advancing the looper adds no fallback request, a GNSS status reaches no
		// satellite listener, the time thread ends within five seconds, and getInstance builds a
		// new manager.
		yc.destroy();
		int n = gpsRequests();
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("no mapabc fallback after destroy", n, gpsRequests());
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		((GpsStatusShadow) Shadow.extract(lm)).sendGpsStatus(new GnssStatus.Builder().build());
		assertEquals(0, satellites[0]);
		ntp.join(5000);
		assertFalse(ntp.isAlive());
		assertNotSame(yc, YcLocationManager.getInstance(context));
	}

	@Test
	public void stationFailureFallsBackToWifi() throws Exception {
		StandIn.start();
		StationWifiLocationTest.cell(9999, 1);
		StationWifiLocationTest.accessPoint("00:11:22:33:44:02");
		// The manager itself is the listener here. The unknown cell makes the cell lookup fail,
		// and the test then expects a yc_wifi fix from the known access point.
		new StationLocationManager(context, yc).start();
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return yc.getLastZentafenLocation() != null;
			}
		});
		assertEquals("yc_wifi", yc.getLastZentafenLocation().getProvider());
		assertEquals(39.9085, yc.getLastZentafenLocation().getLatitude(), 1e-6);
	}
}

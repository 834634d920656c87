/*
 * Drives LocationActivity under Robolectric. It feeds a simulated GPS fix and then a GNSS status
 * with three satellites through the shadowed LocationManager. The main looper is idled after each
 * step so the callbacks run, and then the text view is checked. Finally the test waits for the
 * time_offer preference to appear and checks that it is within one second of zero.
 */
package com.zentafen.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zentafen.taxi.GpsStatusShadow;
import com.zentafen.taxi.R;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The location screen shows each GPS fix and satellite count; the NTP offset is stored. */
@RunWith(TaxiTestRunner.class)
public class LocationActivityTest {

	@Test
	public void showsFixAndSatellitesAndStoresNtpOffset() throws Exception {
		StandIn.start();
		// Clearing the YcLocationManager singleton stops the activity from reusing an instance
		// left by another test.
		ReflectionHelpers.setStaticField(YcLocationManager.class, "instance", null);
		LocationActivity a = Robolectric.buildActivity(LocationActivity.class).setup().get();
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		final TextView text = (TextView) a.findViewById(R.id.text);

		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(39.91);
		l.setLongitude(116.396);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		// Posted callbacks run only when the main looper is idled, so the text is checked
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		// The time part of the expected text is formatted with DateUtil.millisToStringDT from the
		// fix's own time.
		assertTrue(text.getText().toString(), text.getText().toString().contains(
				"纬度39.91,经度116.396,定位方式gps,时间" + DateUtil.millisToStringDT(l.getTime())));

		GnssStatus.Builder b = new GnssStatus.Builder();
		// Adds three GPS satellites with svid 1 to 3, each having ephemeris and almanac and marked
		// as used in the fix.
		for (int svid = 1; svid <= 3; svid++) {
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, true, false, 0, false, 0);
		}
		((GpsStatusShadow) Shadow.extract(lm)).sendGpsStatus(b.build());
		shadowOf(Looper.getMainLooper()).idle();
		// The trailing newline makes the check match a count of exactly 3, not 30 or 31.
		assertTrue(text.getText().toString().contains("卫星数:3\n"));

		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		StandIn.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return p.contains("time_offer");
			}
		});
		// 服务端与本机同一时钟：偏移接近 0
		assertEquals(0, p.getLong("time_offer", Long.MAX_VALUE), 1000);
	}
}

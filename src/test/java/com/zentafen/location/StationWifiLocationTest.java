/*
 * Checks the cell and Wi-Fi lookups end to end. cell and accessPoint put a GSM cell or a single
 * scan result into the shadowed system services. station and wifi run StationLocationManager or
 * WifiLocationManager as threads, wait for them and return what the listener recorded. A known
 * cell and a known access point must each give a fix from their own provider at the expected
 * coordinates. Unknown ones must call onLocationFail with that provider instead.
 */
package com.zentafen.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A known cell or access point gets the stand-in's position, an unknown one onLocationFail. */
@RunWith(TaxiTestRunner.class)
public class StationWifiLocationTest {

	/** Keeps what a lookup reported. */
	static class Got implements YcLocationListener {
		/**
		 * Stays null unless onLocationChanged ran; the failing cases assert that it is null.
		 */
		ZentafenLocation location;
		String failed;

		public void onLocationChanged(ZentafenLocation l) {
			location = l;
		}

		public void onLocationFail(String provider) {
			failed = provider;
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Sets the phone type to GSM and the current cell to the given lac and cid. It is
	 * package-visible, and YcLocationManagerTest calls it too.
	 */
	static void cell(int lac, int cid) {
		Context c = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf(tm).setCellLocation(cell);
	}

	/**
	 * Replaces the scan results with a single access point of the given BSSID at -50 dBm; only the
	 * BSSID changes between calls.
	 */
	static void accessPoint(String mac) {
		Context c = RuntimeEnvironment.getApplication();
		ScanResult r = new ScanResult();
		r.BSSID = mac;
		r.SSID = "ap";
		r.level = -50;
		shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(r));
	}

	private static Got station() throws Exception {
		Got got = new Got();
		StationLocationManager s = new StationLocationManager(RuntimeEnvironment.getApplication(), got);
		s.start();
		// Waits at most ten seconds. If the lookup has not reported by then, the returned Got is
		// still empty and the assertions that follow fail.
		s.join(10000);
		return got;
	}

	private static Got wifi() throws Exception {
		Got got = new Got();
		WifiLocationManager w = new WifiLocationManager(RuntimeEnvironment.getApplication(), got);
		w.start();
		w.join(10000);
		return got;
	}

	@Test
	public void cellAndWifiLookups() throws Exception {
		StandIn.start();
		// Each case writes into the same shadowed services, so the new cell or scan result
		// replaces the previous one before the next lookup runs.
		cell(4301, 20101);
		Got got = station();
		assertEquals("yc_station", got.location.getProvider());
		assertEquals(39.9100, got.location.getLatitude(), 1e-6);
		assertEquals(116.3960, got.location.getLongitude(), 1e-6);

		cell(9999, 1);
		got = station();
		assertNull(got.location);
		assertEquals("yc_station", got.failed);

		accessPoint("00:11:22:33:44:01");
		got = wifi();
		assertEquals("yc_wifi", got.location.getProvider());
		assertEquals(39.9092, got.location.getLatitude(), 1e-6);
		assertEquals(116.3971, got.location.getLongitude(), 1e-6);

		accessPoint("66:66:66:66:66:66");
		got = wifi();
		assertNull(got.location);
		assertEquals("yc_wifi", got.failed);
	}
}

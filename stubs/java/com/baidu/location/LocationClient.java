/*
 * Stand-in for the Baidu location SDK's client (outside code, not available here). It hands on to
 * Android's LocationManager: while started it asks the GPS (when the option opens it) and network
 * providers for updates and, every scan span, takes the newest fix they have, asks the location
 * service (the stand-in's GET /location/address) off the main thread for the city and address of
 * the place nearest to it, and reports the fix with them, or without where none is known or the
 * service can't be reached, to its listeners on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class LocationClient {
	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable report = new Runnable() {
		public void run() {
			Location newest = null;
			for (String provider : providers()) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			}
			if (newest == null) {
				handler.postDelayed(this, option.scanSpan);
				return;
			}
			final double lat = newest.getLatitude(), lng = newest.getLongitude();
			new Thread() {
				public void run() {
					final BDLocation fix = address(lat, lng);
					handler.post(new Runnable() {
						public void run() {
							if (!started) {
								return;
							}
							for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
								l.onReceiveLocation(fix);
							}
							handler.postDelayed(report, option.scanSpan);
						}
					});
				}
			}.start();
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		for (String provider : providers()) {
			try {
				locationManager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// provider missing or not allowed: the others still report
			}
		}
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
		locationManager.removeUpdates(updates);
	}

	private static BDLocation address(double lat, double lng) {
		String city = null;
		String addr = null;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://loc.map.baidu.com/location/address?latitude="
					+ lat + "&longitude=" + lng).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			InputStream in = c.getInputStream();
			JSONObject place = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			city = place.optString("city", null);
			addr = place.optString("addr", null);
		} catch (Exception e) {
			// service not reached: the fix goes without city and address
		}
		return new BDLocation(lat, lng, city, addr);
	}

	private List<String> providers() {
		List<String> list = new ArrayList<String>();
		if (option.openGps) {
			list.add(LocationManager.GPS_PROVIDER);
		}
		list.add(LocationManager.NETWORK_PROVIDER);
		return list;
	}
}

/*
 * Stand-in for the Baidu location SDK's client (outside code, not available here). It hands on to
 * Android's LocationManager: while started it asks the GPS (when the option opens it) and network
 * providers for updates and, every scan span, reports the newest fix they have to its listeners,
 * with the city and address that Android's Geocoder gives for it, when it gives one.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context context;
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
			if (newest != null) {
				String city = null;
				String addr = null;
				try {
					List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(
							newest.getLatitude(), newest.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						city = found.get(0).getLocality();
						addr = found.get(0).getAddressLine(0);
					}
				} catch (Exception e) {
					// no geocoder: the fix goes without city and address
				}
				BDLocation fix = new BDLocation(newest.getLatitude(), newest.getLongitude(), city, addr);
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(fix);
				}
			}
			handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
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

	private List<String> providers() {
		List<String> list = new ArrayList<String>();
		if (option.openGps) {
			list.add(LocationManager.GPS_PROVIDER);
		}
		list.add(LocationManager.NETWORK_PROVIDER);
		return list;
	}
}

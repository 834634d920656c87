/*
 * Adapts the MapABC LocationManagerProxy to YcLocationListener. The constructor gets the proxy for
 * the context and key, stores the listener and subscribes at once through startListing. The proxy
 * then calls back the Location methods here, which filter each fix and rewrite it into a
 * ZentafenLocation before handing it on, while provider events are forwarded unchanged.
 * stopListing clears the listener and unsubscribes, after which nothing more is forwarded.
 */
package com.zentafen.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.mapabc.mapapi.location.LocationManagerProxy;

import java.util.List;

public class MapAbcLocationManager extends BaseLocationManager {

	private static final String TAG = MapAbcLocationManager.class.getSimpleName();
	private LocationManagerProxy locationManagerProxy;
	private YcLocationListener listener;
	private static final String mapabc_key = "YOUR_MAPABC_KEY";
	/**
	 * Default subscription thresholds passed to requestLocationUpdates: a minimum interval of
	 * 300000 ms (five minutes) and a minimum distance of 5 m.
	 */
	private static final float distance = 5.0f;
	private static final long time = 300000;

	public MapAbcLocationManager(Context context, YcLocationListener listener) {
		locationManagerProxy = LocationManagerProxy.getInstance(context, mapabc_key);
		this.listener = listener;
		startListing();
	}

	/** 绑定监听功能 */
	public boolean startListing() {
		// Becomes true once at least one of network, gps or lbs is enabled and subscribed; false
		// means nothing was subscribed.
		boolean networkProvide = false;
		// getProviders(true) lists only enabled providers; each matching one gets its own
		// subscription with the same thresholds, and any other name is skipped.
		List<String> providerls = locationManagerProxy.getProviders(true);
		for (String provider : providerls) {
			if (provider.equals("network")) {
				networkProvide = true;
				locationManagerProxy.requestLocationUpdates(provider, time, distance, this);
			} else if (provider.equals("gps")) {
				networkProvide = true;
				locationManagerProxy.requestLocationUpdates(provider, time, distance, this);
			} else if ("lbs".equals(provider)) {
				networkProvide = true;
				locationManagerProxy.requestLocationUpdates(provider, time, distance, this);
			} else {
				continue;
			}
		}
		return networkProvide;
	}

	/** 解除监听功能 */
	public void stopListing() {
		listener = null;
		locationManagerProxy.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location lct) {
		Log.d(TAG, "onLocationChanged :" + lct.toString());
		// A fix whose latitude is exactly 0 is treated as invalid and dropped, as is every fix
		// that arrives after the listener was cleared.
		if (null != listener && null != lct && 0 != lct.getLatitude()) {
			ZentafenLocation ycLocation = new ZentafenLocation(lct);
			String provider = ycLocation.getProvider();
			// A fix with no provider name, or from lbs, is relabelled mapabc and flagged
			// corrected, so listeners can tell it from a raw gps or network fix.
			if (null == provider || "".equals(provider) || "lbs".equalsIgnoreCase(provider)) {
				ycLocation.setProvider("mapabc");
				ycLocation.setCorrected(true);
			}
			// The fix time is overwritten with the device clock at delivery, so it records when
			// the callback ran rather than the provider's own timestamp.
			ycLocation.setTime(System.currentTimeMillis());
			listener.onLocationChanged(ycLocation);
		} else {
			Log.e(TAG, "listener is null or location.lat = 0 or location.lng = 0");
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
		if (null != listener) {
			listener.onProviderDisabled(provider);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (null != listener) {
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (null != listener) {
			listener.onStatusChanged(provider, status, extras);
		}
	}

    @Override
    public void updateRequestLocationUpdates(long time, float distance) {
    	// Replaces every subscription with a single gps one using the new thresholds, so network
    	// and lbs updates stop until startListing is called again.
    	if(locationManagerProxy != null) {
    		locationManagerProxy.removeUpdates(this);
    		locationManagerProxy.requestLocationUpdates("gps", time, distance, this);
    	}
    }

    public void destroy() {
    	locationManagerProxy.removeUpdates(this);
    }
}

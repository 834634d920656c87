/*
 * Runs the same subscription and forwarding as GpsLocationManager, but for the network provider.
 */
package com.zentafen.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * 网络定位：接收 Android LocationManager 的 network 定位结果，转交给 YcLocationListener。
 */
public class NetworkLocationManager extends GpsLocationManager {

	public NetworkLocationManager(Context context, YcLocationListener listener) {
		// Same three-minute interval as GPS, but with a 30 m minimum move instead of 10 m.
		super(context, listener, LocationManager.NETWORK_PROVIDER, 30);
	}
}

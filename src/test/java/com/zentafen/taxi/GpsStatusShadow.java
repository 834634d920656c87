package com.zentafen.taxi;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric refuses the GpsStatus listener API on every SDK above 30, though Android keeps it for
 * apps that target 30 or below, as this one does (YcLocationManager uses it). This shadow keeps
 * those listeners as Android does; sendGpsStatus plays a satellite status to them.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {

	private final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();
	private GnssStatus lastStatus;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		GnssStatus s = lastStatus != null ? lastStatus : new GnssStatus.Builder().build();
		return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
				ClassParameter.from(GnssStatus.class, s), ClassParameter.from(int.class, 0));
	}

	public void sendGpsStatus(GnssStatus status) {
		lastStatus = status;
		for (GpsStatus.Listener l : new ArrayList<GpsStatus.Listener>(gpsListeners)) {
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}

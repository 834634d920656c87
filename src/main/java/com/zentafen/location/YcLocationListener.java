/*
 * Callbacks that a location source uses to deliver fixes, forward provider state changes and
 * report a failed lookup by provider name.
 */
package com.zentafen.location;

import android.os.Bundle;

public interface YcLocationListener {
	public void onLocationChanged(ZentafenLocation location);

	public void onProviderDisabled(String provider);

	public void onProviderEnabled(String provider);

	public void onStatusChanged(String provider, int status, Bundle extras);

	public void onLocationFail(String provider);
}

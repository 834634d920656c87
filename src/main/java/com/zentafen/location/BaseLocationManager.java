package com.zentafen.location;

import android.location.LocationListener;

/**
 * 各定位来源的基类：接收 Android 的定位回调，并可调整更新频率。
 */
public abstract class BaseLocationManager implements LocationListener, ILocationManager {
}

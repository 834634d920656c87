/*
 * Stand-in for the Baidu location SDK's options (outside code, not available here). Only the scan
 * span and the GPS switch change what the stand-in client does; the other settings are kept.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan = 1000;
	String coorType;
	String serviceName;
	String addrType;
	boolean poiExtraInfo;
	int priority;
	int poiNumber;
	boolean cacheDisabled;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setPoiNumber(int poiNumber) {
		this.poiNumber = poiNumber;
	}

	public void disableCache(boolean disabled) {
		this.cacheDisabled = disabled;
	}
}

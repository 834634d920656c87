package com.zentafen.location;

public interface ILocationManager {
	/**
	 * 改变定位资源.
	 * 
	 * @param time  最小更新间隔时间（ms）
	 * @param distance 最小更新距离（m）
	 */
	public void updateRequestLocationUpdates(long time, float distance);

}

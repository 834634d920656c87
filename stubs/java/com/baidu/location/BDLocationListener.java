/*
 * Stand-in for the Baidu location SDK's listener interface (outside code, not available here).
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}

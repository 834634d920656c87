/* Stand-in for the mapabc map SDK (outside code, not available here): map point to screen pixel. */
package com.mapabc.mapapi.map;

import android.graphics.Point;

import com.mapabc.mapapi.core.GeoPoint;

public interface Projection {
	/** out 为 null 时返回新的 Point。 */
	Point toPixels(GeoPoint in, Point out);
}

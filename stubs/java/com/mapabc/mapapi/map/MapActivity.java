/* Stand-in for the mapabc map SDK (outside code, not available here): the activity that hosts a MapView. */
package com.mapabc.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
}

/* Stand-in for the mapabc map SDK (skeleton, to be completed). */
package com.mapabc.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
}

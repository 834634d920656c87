/*
 * Shows a running log of location fixes and satellite counts in one text view. On creation it
 * registers itself as a location listener with the manager returned by
 * YcLocationManager.getInstance and adds a satellite-count callback. Each fix is formatted and
 * appended straight to the text. Satellite counts instead go through a Handler, so the append
 * happens in handleMessage. Provider and failure events are only logged.
 */
package com.zentafen.location;

import android.location.GpsSatellite;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.mapabc.mapapi.map.MapActivity;
import com.zentafen.taxi.R;

public class LocationActivity extends MapActivity implements YcLocationListener {

    private static final String TAG = LocationActivity.class.getSimpleName();
    private YcLocationManager mYcLocationManager;
    private TextView mText;
    private String text;
    private int count;
    /**
     * The what code that marks satellite-count messages, so handleMessage can tell them from any
     * other message posted to this Handler.
     */
    private static final int MSG_GPS_STATE = 100001;
    private Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about_activity);
        mText = (TextView) findViewById(R.id.text);
        mYcLocationManager = YcLocationManager.getInstance(this);
        mYcLocationManager.registerYcLocationListener(this);
        mYcLocationManager.registerGpsSatelliteChange(new YcLocationManager.GpsStatusListener() {

            @Override
            public void onSatelliteChange(int number) {
                Log.e(TAG, "onSatelliteChange:" + number);
                // The count is boxed into msg.obj as an Integer, and handleMessage turns it back
                // into text with toString.
                Message m = new Message();
                m.what = MSG_GPS_STATE;
                m.obj = number;
                mHandler.sendMessage(m);
            }
        });

        // The no-argument Handler binds to the looper of the thread running onCreate, so
        // handleMessage runs there and may append to mText.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_GPS_STATE) {
                    mText.append("卫星数:" + msg.obj.toString() + "\n");
                }
            };
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onLocationChanged(ZentafenLocation location) {
        // A null location is dropped without output; otherwise one line gets latitude, longitude,
        // provider name and the fix time as formatted by DateUtil.millisToStringDT.
        if (null != location) {
            text = String.format("纬度%s,经度%s,定位方式%s,时间%s",
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getProvider(),
                    DateUtil.millisToStringDT(location.getTime()));

            mText.append(text + "\n");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(TAG, "onProviderDisabled | provider:" + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(TAG, "onProviderEnabled | provider:" + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(TAG, "provider:" + provider + ", status :" + status + ", extras:" + extras);
    }

    @Override
    public void onLocationFail(String provider) {
        Log.d(TAG, "onLocationFail | provider:" + provider);
    }

    /**
     * Builds a one-line description of a satellite from its azimuth, elevation, PRN and
     * signal-to-noise ratio, each after its own label.
     */
    private String gpsStatelliteToString(GpsSatellite gps) {
        StringBuilder sb = new StringBuilder();
        sb.append("高度:").append(gps.getAzimuth())
                .append("海拔:").append(gps.getElevation())
                .append("伪随机数:").append(gps.getPrn())
                .append("信号噪声比:").append(gps.getSnr());
        return sb.toString();
    }
}

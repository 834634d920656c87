/*
 * Keeps one process-wide location client that reports a fix every 2000 ms and remembers the latest
 * usable fix. getInstance builds the client once, and the constructor sets its options and
 * registers the inner listener. start and stop switch updates on and off. The listener writes
 * lastLocation, which getLastLocation returns and which stays null until the first accepted fix.
 */
package com.zentafen.taxi.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 持有百度定位的全局单例
 */
public class CallTaxiLocationManager {
    private LocationClient client;
    private MyLocationListenner listenner = new MyLocationListenner();

    private BDLocation lastLocation;

    /**
     * Static, so start calls client.start only while the flag is false; stop clears it, which lets
     * a later start run again.
     */
    private static boolean isStart = false;// 是否开启定位

    private static CallTaxiLocationManager instance;

    private CallTaxiLocationManager(Context context) {
        client = new LocationClient(context);
        client.registerLocationListener(listenner);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setPoiExtraInfo(true);
        option.setServiceName("com.baidu.location.service_v2.9");
        option.setPoiExtraInfo(true);
        option.setAddrType("all");
        option.setScanSpan(2000);
        option.setPriority(2);

        option.setPoiNumber(5);
        option.disableCache(true);//禁止启用缓存定位
        client.setLocOption(option);
    }

    /**
     * 开启定位
     */
    public void start() {
        if (!isStart) {
            isStart = true;
            client.start();
        }
    }

    /**
     * 结束定位
     */
    public void stop() {
        isStart = false;
        client.stop();
    }

    /**
     * Only the first call's context builds the client; later calls return that instance and ignore
     * their argument.
     */
    public static CallTaxiLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallTaxiLocationManager(context);
        }
        return instance;
    }

    public BDLocation getLastLocation() {
        return lastLocation;
    }

    // 定位侦听器
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A fix such as 0,0 fails this check and never replaces the stored one.
            if (location != null && location.getLatitude() > 1
                    && location.getLongitude() > 1) {
                // 只保存经纬度都大于1的有效定位
                lastLocation = location;
            }
        }

        public void onReceivePoi(BDLocation location) {
            // Unlike onReceiveLocation, any non-null result is stored here without the coordinate
            // check.
            if (location != null) {
                lastLocation = location;
            }
        }
    }
}

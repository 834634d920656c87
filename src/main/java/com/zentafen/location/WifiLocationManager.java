/*
 * Estimates the device position from nearby Wi-Fi access points on a background thread. The
 * constructor asks WifiManager to start a scan, and run later reads whatever scan results are
 * available. It sends the BSSID, SSID and signal level of each access point in one JSON request to
 * a web geolocation service, then reports the reply's location as a yc_wifi ZentafenLocation. An
 * empty scan, a non-200 status, a reply without location or any exception gives
 * onLocationFail("yc_wifi") instead.
 */
package com.zentafen.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WifiLocationManager extends Thread {

    private static final String TAG = WifiLocationManager.class.getSimpleName();
    private WifiManager mWifiManager;
    private List<ScanResult> listScanResult;
    private YcLocationListener listener;

    public WifiLocationManager(Context context, YcLocationListener l) {
        this.listener = l;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // startScan only begins a scan and nothing here waits for it, so the results read in run
        // may come from this scan or an earlier one, or be empty if run comes too soon.
        mWifiManager.startScan();
    }

    @Override
    public void run() {
        requestWifiLocation();
    }

    private void requestWifiLocation() {
        listScanResult = mWifiManager.getScanResults();
        // With no results there is nothing to send, so it fails at once without any network call.
        if (null != listScanResult && listScanResult.size() > 0) {
            for (ScanResult scan : listScanResult) {
                Log.d(TAG, scan.toString());
            }
            HttpPost post = new HttpPost("http://www.google.com/loc/json");
            JSONObject obj = new JSONObject();
            JSONArray array = new JSONArray();
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                obj.put("version", "1.1.0");
                obj.put("host", "maps.google.com");
                obj.put("address_language", "zh_CN");
                obj.put("request_address", true);
                // Every visible access point becomes one wifi_towers entry; level is the signal
                // strength in dBm as reported by ScanResult.
                for (ScanResult sacnres : listScanResult) {
                    JSONObject current_data = new JSONObject();
                    current_data.put("mac_address", sacnres.BSSID);
                    current_data.put("ssid", sacnres.SSID);
                    current_data.put("signal_strength", sacnres.level);
                    array.put(current_data);
                }
                obj.put("wifi_towers", array);
                Log.d(TAG, obj.toString());
                // The body is encoded as UTF-8, so SSIDs with non-ASCII characters are sent
                // intact.
                StringEntity se = new StringEntity(obj.toString(), "UTF-8");
                post.setEntity(se);
                HttpResponse resp = client.execute(post);
                int status = resp.getStatusLine().getStatusCode();
                Log.d(TAG, "status:" + status);
                if (status == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(resp.getEntity());
                    Log.d(TAG, "result :" + result);
                    JSONObject jsonResult = new JSONObject(result);
                    JSONObject jsonData = null;
                    if (!jsonResult.isNull("location")) {
                        jsonData = jsonResult.getJSONObject("location");
                    }

                    if (null != jsonData) {
                        double lat = 0.0d;
                        if (!jsonData.isNull("latitude"))
                            lat = jsonData.getDouble("latitude");
                        double lng = 0.0d;
                        if (!jsonData.isNull("longitude"))
                            lng = jsonData.getDouble("longitude");
                        float acc = 0.0f;
                        if (!jsonData.isNull("accuracy"))
                            acc = (float) jsonData.getDouble("accuracy");
                        if (null != listener) {
                            ZentafenLocation location = new ZentafenLocation(
                                    "yc_wifi");

                            location.setLatitude(lat);
                            // A zero coordinate becomes Double.MAX_VALUE, the same as in the GSM
                            // cell-tower path.
                            if (0 == lat)
                                location.setLatitude(Double.MAX_VALUE);
                            location.setLongitude(lng);
                            if (0 == lng)
                                location.setLongitude(Double.MAX_VALUE);
                            location.setAccuracy(acc);
                            location.setTime(System.currentTimeMillis());
                            listener.onLocationChanged(location);
                        }
                    } else {
                        if (null != listener) {
                            listener.onLocationFail("yc_wifi");
                        }
                    }
                } else {
                    if (null != listener) {
                        listener.onLocationFail("yc_wifi");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, String.valueOf(ex.getMessage()));
                if (null != listener)
                    listener.onLocationFail("yc_wifi");
            } finally {
                // Shutting down releases the client's connections on success and failure alike;
                // each request builds its own client.
                client.getConnectionManager().shutdown();
            }

        } else {
            if (null != listener)
                listener.onLocationFail("yc_wifi");
            return;
        }

    }
}

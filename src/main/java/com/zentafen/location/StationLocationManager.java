/*
 * Looks up the device position from its current cell tower on a background thread. run picks the
 * GSM or CDMA path from the phone type read once in the constructor. Each path reads the cell ids,
 * posts them as a JSON request to a web geolocation service with Apache HttpClient, parses the
 * location object in the reply and reports it as a yc_station ZentafenLocation. A phone type other
 * than GSM or CDMA, a missing cell, a non-200 status, a reply without location or any exception
 * ends in onLocationFail("yc_station") instead. Results arrive on this thread, so listeners must
 * hand UI work off themselves.
 */
package com.zentafen.location;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StationLocationManager extends Thread {

    private static final String TAG = StationLocationManager.class.getSimpleName();
    private TelephonyManager mTelephonyManager;
    /**
     * Read once at construction, so a change of phone type afterwards is not seen by run.
     */
    private int phoneType;
    private YcLocationListener listener;

    public StationLocationManager(Context context, YcLocationListener l) {
        this.listener = l;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneType = mTelephonyManager.getPhoneType();
    }

    /**
     * Blocking network I/O runs here, so the lookup must be begun with start(), not run(), to keep
     * it off the calling thread; as a Thread, an instance can be started only once, so each lookup
     * needs a new object.
     */
    @Override
    public void run() {
        getGeoApiLocation();
    }

    private void getGeoApiLocation() {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                gsmLocation();
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                cdmaLocation();
                break;
            default:
                if (null != listener)
                    listener.onLocationFail("yc_station");
                break;

        }
    }

    private void gsmLocation() {
        Log.d(TAG, "gsmLocation");
        // This method is reached only for PHONE_TYPE_GSM, which the cast relies on; a null cell
        // goes straight to the failure branch.
        GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager.getCellLocation();

        if (null != gcl) {
            // The cid and lac of the serving cell form the single entry in cell_towers.
            int cid = gcl.getCid();
            int lac = gcl.getLac();
            JSONObject holder = new JSONObject();
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                holder.put("version", "1.1.0");
                holder.put("host", "maps.google.com");
                holder.put("address_language", "zh_CN");
                holder.put("request_address", true);
                JSONArray array = new JSONArray();
                JSONObject data = new JSONObject();
                data.put("cell_id", cid);
                data.put("location_area_code", lac);
                // The country and network codes are fixed values here, not read from the SIM or
                // the network.
                data.put("mobile_country_code", 460);
                data.put("mobile_network_code", 0);
                array.put(data);
                holder.put("cell_towers", array);
                HttpPost httppost = new HttpPost("http://www.google.com/loc/json");
                StringEntity se = new StringEntity(holder.toString());
                httppost.setEntity(se);
                HttpResponse response = client.execute(httppost);
                HttpEntity entity = response.getEntity();
                // Only HTTP 200 is parsed; any other status is reported as a failure.
                int status = response.getStatusLine().getStatusCode();
                Log.d(TAG, "status:" + status);
                if (status == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(entity);
                    Log.d(TAG, "result :" + result);
                    JSONObject jsonResult = new JSONObject(result);
                    JSONObject jsonData = null;
                    // isNull is true both for an absent key and for a JSON null, and either case
                    // leaves jsonData null and leads to onLocationFail.
                    if (!jsonResult.isNull("location")) {

                        jsonData = jsonResult.getJSONObject("location");
                    }

                    if (null != jsonData) {
                        // Each missing field defaults to 0; for example, a reply with latitude and
                        // longitude but no accuracy yields an accuracy of 0.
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
                                    "yc_station");
                            location.setLatitude(lat);
                            // A zero coordinate is replaced by Double.MAX_VALUE. For example, a
                            // reply with latitude 0 and longitude 116.3 reaches the listener as
                            // latitude Double.MAX_VALUE and longitude 116.3, so listeners can spot
                            // a missing coordinate by that value.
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
                        if (null != listener)
                            listener.onLocationFail("yc_station");
                    }
                } else {
                    if (null != listener)
                        listener.onLocationFail("yc_station");
                }
            } catch (Exception ex) {
                // JSON, encoding and I/O errors all land here and become a single onLocationFail,
                // without telling the listener which one occurred.
                ex.printStackTrace();
                Log.e(TAG, String.valueOf(ex.getMessage()));
                if (null != listener)
                    listener.onLocationFail("yc_station");

            } finally {
                // Runs on every path, failures included, so each request's connections are
                // released; the client is built fresh per call and never reused.
                client.getConnectionManager().shutdown();
            }

        } else {
            if (null != listener)
                listener.onLocationFail("yc_station");
        }
    }

    private void cdmaLocation() {
        // This method is reached only for PHONE_TYPE_CDMA, so the cast matches the cell type.
        CdmaCellLocation gcl = (CdmaCellLocation) mTelephonyManager.getCellLocation();

        if (null != gcl) {
            // The CDMA ids fill the same request slots as in the GSM path: base station id as
            // cell_id, network id as location_area_code and system id as mobile_network_code.
            int cid = gcl.getBaseStationId();
            int lac = gcl.getNetworkId();
            int mnc = gcl.getSystemId();
            JSONObject holder = new JSONObject();
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                holder.put("version", "1.1.0");
                holder.put("host", "maps.google.com");
                holder.put("address_language", "zh_CN");
                // Unlike the GSM request, this one also states radio_type cdma and home network
                // codes at the top level.
                holder.put("radio_type", "cdma");
                holder.put("home_mobile_country_code", 460);
                holder.put("home_mobile_network_code", 0);
                holder.put("request_address", true);
                JSONArray array = new JSONArray();
                JSONObject data = new JSONObject();
                data.put("cell_id", cid);
                data.put("location_area_code", lac);
                data.put("mobile_country_code", 460);
                data.put("mobile_network_code", mnc);
                array.put(data);
                holder.put("cell_towers", array);
                HttpPost httppost = new HttpPost("http://www.google.com/loc/json");
                StringEntity se = new StringEntity(holder.toString());
                httppost.setEntity(se);
                HttpResponse response = client.execute(httppost);
                HttpEntity entity = response.getEntity();
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(entity);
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
                                    "yc_station");
                            // Coordinates are passed on as returned, so a missing latitude or
                            // longitude reaches the listener as 0, not as Double.MAX_VALUE as in
                            // gsmLocation.
                            location.setLatitude(lat);
                            location.setLongitude(lng);
                            location.setAccuracy(acc);
                            location.setTime(System.currentTimeMillis());
                            listener.onLocationChanged(location);
                        }
                    } else {
                        if (null != listener)
                            listener.onLocationFail("yc_station");
                    }
                } else {
                    if (null != listener)
                        listener.onLocationFail("yc_station");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, String.valueOf(ex.getMessage()));
                if (null != listener)
                    listener.onLocationFail("yc_station");

            } finally {
                client.getConnectionManager().shutdown();
            }

        } else {
            if (null != listener)
                listener.onLocationFail("yc_station");
        }
    }

}

/*
 * Sends a location's coordinates and a map key to a remote reverse-geocoding endpoint over HTTP
 * GET, then writes the returned coordinates back into that same Location. getCorrectionLatlng
 * builds the query and gets a client from getHttpClient. It reads the body only on status 200,
 * then parses the first entry of the JSON list. A failure before the coordinates are set leaves
 * the Location unchanged, and it is still returned.
 */
package com.zentafen.taxi.util;

import android.location.Location;
import android.os.Build;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrectionLatLng {
	private static final String TAG = "CorrectionLatLng";
	private final static int HTTP_CONNECTION_TIMEOUT = 15000;
    private final static int HTTP_BUFFER_SIZE = 8192;
    
    /**
	 * mapkey 高德mapkey
	 */
	public static Location getCorrectionLatlng( Location mLocation,String mapkey ){
		// Concatenating with an empty string gives Double's decimal text; the query sends
		// longitude as x1 and latitude as y1.
		String inputLatitude = "" + mLocation.getLatitude();
        String inputLongitude = "" + mLocation.getLongitude();
        StringBuffer res = new StringBuffer();
        res.append("http://search1.mapabc.com/sisserver?config=RGC&resType=json&cr=0&flag=true&a_k=");
        res.append(mapkey).append("&x1=").append(inputLongitude).append("&y1=").append(inputLatitude);
        HttpGet httpRequest =new HttpGet(res.toString());  
        HttpClient httpClient = null;
        HttpResponse httpResponse;  
        // Stays empty when the request fails or the status is not 200, which makes the JSON parse
        // below throw and skips the update.
        String strResult="";  
        try {
        	httpClient=getHttpClient();  
            httpResponse=httpClient.execute(httpRequest);  
            if(httpResponse.getStatusLine().getStatusCode()==200){  
                strResult = EntityUtils.toString(httpResponse.getEntity());  
                Logger.d(TAG, "strResult "+strResult);
            }  
        } catch (Exception e) {  
        	Logger.d(TAG, "HttpConnection.doGet() Exception "+e.getMessage());  
        } finally {
        	if (httpClient != null) httpClient.getConnectionManager().shutdown();
        }
        try {
            // 取 list 中第一个结果的 x（经度）、y（纬度）
            JSONObject jsonLatlng = new JSONObject(strResult).getJSONArray("list").getJSONObject(0);
            String latStr = jsonLatlng.getString("y");
            String lngStr = jsonLatlng.getString("x");
            mLocation.setLatitude(Double.parseDouble(latStr));
            mLocation.setLongitude(Double.parseDouble(lngStr));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always the same object that was passed in, changed in place when parsing succeeded.
        return mLocation;
	}
	
	
	
	/**
     * Get plain HTTP client
     *
     * @return http client
     */
    public static HttpClient getHttpClient() {
        // Each call returns a new client with 15000 ms connect and read timeouts, 8192-byte socket
        // buffers, redirects followed, and the device model as User-Agent.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParams, HTTP_BUFFER_SIZE);
        HttpClientParams.setRedirecting(httpParams, true);
        String userAgent = Build.MODEL;
        HttpProtocolParams.setUserAgent(httpParams, userAgent);
        return new DefaultHttpClient(httpParams);
    }
	
}

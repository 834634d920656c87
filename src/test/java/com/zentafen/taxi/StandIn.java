package com.zentafen.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.util.CallTaxiLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers: the service stand-in, a signed-in passenger, and waiting on the main looper. */
public class StandIn {

	public static void start() {
		standin.TaxiServer.start();
	}

	/** Signs the phone in at the stand-in and keeps its token as the login screen does. */
	public static String signIn(String phone) throws Exception {
		start();
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("cellphone", phone));
		OauthClient.post("http://api.taxi.example/p/user/get-Code", p);
		p.add(new BasicNameValuePair("code", standin.TaxiServer.lastCode(phone)));
		JSONObject res = new JSONObject(OauthClient.post("http://api.taxi.example/p/user/login", p));
		String token = res.getJSONObject("result").getString("access_token");
		CallTaxiApplication.getApplication().setAccessToken(token);
		return token;
	}

	/** The Baidu holder built anew for this test's application and started as CallTaxiApplication does (it outlives a test). */
	public static CallTaxiLocationManager baiduLocation() {
		ReflectionHelpers.setStaticField(CallTaxiLocationManager.class, "instance", null);
		ReflectionHelpers.setStaticField(CallTaxiLocationManager.class, "isStart", false);
		CallTaxiLocationManager m = CallTaxiLocationManager.getInstance(CallTaxiApplication.getApplication());
		m.start();
		return m;
	}

	/** Idles the main looper until done says so, for up to ten seconds. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}

/*
 * Application subclass that stores itself in a static field during onCreate, so other code can
 * reach it through getApplication. At startup it creates a screen-waking wake lock and a keyguard
 * lock that it only hands out, and it starts the shared CallTaxiLocationManager. The access token
 * is kept in the private "calltaxi" preferences so it survives restarts, while UserInfo is held
 * only in memory.
 */
package com.zentafen.taxi;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.zentafen.taxi.model.UserInfo;
import com.zentafen.taxi.util.CallTaxiLocationManager;

public class CallTaxiApplication extends Application {

	private static final String PREFS = "calltaxi";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	/**
	 * Null until onCreate runs, so getApplication must not be called from code that runs before
	 * the Application is created.
	 */
	private static CallTaxiApplication application;

	private PowerManager.WakeLock wakelock;
	private KeyguardManager.KeyguardLock keyguardLock;
	private UserInfo userInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// When acquired, this lock turns the screen on and keeps it bright. Holders get it through
		// getWakelock.
		wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "calltaxi:unlock");
		// Not reference counted, so one release undoes any number of acquire calls.
		wakelock.setReferenceCounted(false);
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("calltaxi");
		CallTaxiLocationManager.getInstance(this).start();
	}

	public static CallTaxiApplication getApplication() {
		return application;
	}

	public String getAccessToken() {
		// A token that was never stored reads as "", and OauthClient then sends no Authorization
		// header.
		return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_ACCESS_TOKEN, "");
	}

	public void setAccessToken(String accessToken) {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
		editor.putString(KEY_ACCESS_TOKEN, accessToken);
		// commit writes synchronously, so a token set here is visible to the next read.
		editor.commit();
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Kept only in this object, not in preferences, so it is gone after the process restarts.
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public PowerManager.WakeLock getWakelock() {
		return wakelock;
	}

	public KeyguardManager.KeyguardLock getKeyguardLock() {
		return keyguardLock;
	}
}

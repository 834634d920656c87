/*
 * Wakes and unlocks the screen through the application's shared wake lock and keyguard lock,
 * optionally vibrating and scheduling a callback, and later restores both.
 * ShakingVoiceBrightScreenUnlock acquires the wake lock and disables the keyguard.
 * ReBrightScreenUnlock re-enables the keyguard and releases the wake lock, so each call of the
 * first should be matched by one of the second.
 */
package com.zentafen.taxi.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;

import com.zentafen.taxi.CallTaxiApplication;

public class Unlock {
	//开启监听到暗屏解锁所需毫秒
	public static final int howlong = 20000;//milliseconds
	/**
	 * 点亮屏幕并解除屏幕锁
	 */
	public static void ShakingVoiceBrightScreenUnlock(int phoneSet,Context context,Runnable mRunnable) {
		CallTaxiApplication.getApplication().getWakelock().acquire();
		CallTaxiApplication.getApplication().getKeyguardLock().disableKeyguard();
		// 3 means vibrator
		switch (phoneSet) {
		case 3:
			//振动
			try {
				Vibrator vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		if (mRunnable != null) {
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one; the callback fires 20000 ms later.
			new Handler().postDelayed(mRunnable, howlong);
		}
	}
	 public static final boolean isScreenLocked(Context c) {
	        android.app.KeyguardManager mKeyguardManager = (KeyguardManager) c
	                .getSystemService(Context.KEYGUARD_SERVICE);
	        return mKeyguardManager.inKeyguardRestrictedInputMode();
	    }
	/**
	 * 重新关闭屏幕与屏幕锁
	 */
	public static void ReBrightScreenUnlock(){
		// Both objects are null-checked and any exception is swallowed, so calling this when
		// nothing was acquired does not throw.
		try {
				if(CallTaxiApplication.getApplication().getKeyguardLock() != null)
					{CallTaxiApplication.getApplication().getKeyguardLock().reenableKeyguard();}
				if(CallTaxiApplication.getApplication().getWakelock() != null)
					{CallTaxiApplication.getApplication().getWakelock().release();}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

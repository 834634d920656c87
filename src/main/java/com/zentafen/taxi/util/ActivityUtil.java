/*
 * Static helpers for views and login checks: one listener or enabled flag applied to many views,
 * and a login gate that opens the phone login screen when the application has no access token.
 */
package com.zentafen.taxi.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.ui.PhoneLoginActivity;

public class ActivityUtil {

	/**
	 * 
	 * setViewsOnClickListener: 设置多个view的点击事件。
	 * 
	 * @param onClickListener
	 * @param views
	 * @exception
	 */
	public static void setViewsOnClickListener(View.OnClickListener onClickListener,
			View... views) {

		// An empty varargs call does nothing; a null element throws at this call.
		for (View view : views) {

			view.setOnClickListener(onClickListener);

		}
	}

	
	
	/**
	 * TextUtils.isEmpty treats null and "" alike, so either one starts PhoneLoginActivity and
	 * returns false; the caller's context must be able to start an activity.
	 */
	public static boolean isLogined(Context context) {
		boolean islogin = true;
		if(TextUtils.isEmpty(CallTaxiApplication.getApplication().getAccessToken())){
			Intent i = new Intent(context, PhoneLoginActivity.class);
			context.startActivity(i);
			islogin =false;
		}
		return islogin;
	}

	/**
	 * 
	 * setViewsEnabled: 设置多个view的enabled属性。
	 * 
	 * @param enabled
	 * @param views
	 * @exception
	 */
	public static void setViewsEnabled(boolean enabled, View... views) {
		for (View view : views) {
			view.setEnabled(enabled);
		}
	}

}

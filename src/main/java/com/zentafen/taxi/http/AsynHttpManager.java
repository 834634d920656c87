/*
 * Single shared entry point that starts background requests by building a fresh service object per
 * call, configuring it and executing it. The instance is created on the first getInstance call and
 * holds no state of its own, so the three methods differ only in which service they start:
 * CommonPostService with a CommonPostCallback, CommonService with a CommonCallback, or
 * GetMediaService for one message.
 */
package com.zentafen.taxi.http;

import android.content.Context;

import com.zentafen.taxi.model.MessageEntry;
import com.zentafen.taxi.net.service.CommonPostService;
import com.zentafen.taxi.net.service.CommonService;
import com.zentafen.taxi.net.service.GetMediaService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class AsynHttpManager {
	
	private static AsynHttpManager instance;

	private AsynHttpManager() {
	}
	
	public static AsynHttpManager getInstance(){
		if(instance == null){
			instance = new AsynHttpManager();
		}
		return instance;
	}
	/**
	 * Each call builds and runs a new service, so requests made in a row do not share state. The
	 * showDialog flag controls whether a dialog is shown.
	 */
	public void asynHttpPostLoad(Context ctx,final CommonPostService.CommonPostCallback callback,String url,ArrayList<NameValuePair> params,boolean showDialog){
		CommonPostService mCommonPostService=new CommonPostService(ctx,callback);
		mCommonPostService.setRequestParams(url, params);
		mCommonPostService.setShowDialog(showDialog);
		mCommonPostService.execute();
	}
	/**
	 * Same build, configure and execute pattern as the POST method, but the callback comes after
	 * the parameters and the flag is named showLoading.
	 */
	public void asynHttpGetLoad(Context ctx,String url,ArrayList<NameValuePair> params, final CommonService.CommonCallback callback,boolean showLoading){
		CommonService service = new CommonService(ctx, callback);
		service.setRequestParams(url, params);
		service.setShowLoading(showLoading);
		service.execute();
	}
	
	public void asynHttpGetLoadMedia(Context ctx, final GetMediaService.GetMediaCallback callback , MessageEntry me ){
		GetMediaService mGetMediaService=new GetMediaService(ctx,me);
		mGetMediaService.setCallback(callback);
		// The message goes to the constructor, and its content is passed separately as the task
		// argument.
		mGetMediaService.execute(me.getContent());  
	}
	
}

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
	
	/**
	 * The instance is created lazily without locking, so this should be called from one thread,
	 * such as the main thread.
	 */
	public static AsynHttpManager getInstance(){
		if(instance == null){
			instance = new AsynHttpManager();
		}
		return instance;
	}
	/**
	 * Each call builds and runs a new service, so requests made in a row do not share state. The
	 * type flag controls whether a dialog is shown.
	 */
	public void asynHttpPostLoad(Context ctx,final CommonPostService.CommonPostCallback pcb,String p,ArrayList<NameValuePair> params,boolean type){
		CommonPostService mCommonPostService=new CommonPostService(ctx,pcb);
		mCommonPostService.setRequestParams(p, params);
		mCommonPostService.setShowDialog(type);
		mCommonPostService.execute();
	}
	public void asynHttpGetLoad(Context ctx,String p,ArrayList<NameValuePair> params, final CommonService.CommonCallback callback,boolean type){
		CommonService service = new CommonService(ctx, callback);
		service.setRequestParams(p, params);
		service.setShowLoading(type);
		service.execute();
	}
	
	/**
	 * The message content is passed to execute as the task argument, so me must not be null.
	 */
	public void asynHttpGetLoadMedia(Context ctx, final GetMediaService.GetMediaCallback pcb , MessageEntry me ){
		GetMediaService mGetMediaService=new GetMediaService(ctx,me);
		mGetMediaService.setCallback(pcb);
		mGetMediaService.execute(me.getContent());  
	}
	
}

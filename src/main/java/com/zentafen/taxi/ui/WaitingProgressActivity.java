/*
 * Shows a countdown screen while a taxi order is placed, and returns either an accepted order or a
 * failure code to the caller through setResult. onCreate starts a one-second Timer whose tasks
 * only post message codes to mHandler, which updates the countdown, progress ring and panels on
 * the main thread; it also starts the audio upload that creates the order. A ret_code 200 upload
 * response stores mOrderId and starts a two-second poll for the order status that stops once a
 * driver is assigned or the poll fails. Cancel and re-send actions go through orderCancelRequest,
 * whose callback either re-uploads with a new reward or finishes with ORDER_FAILED_RESULTCODE.
 */
package com.zentafen.taxi.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.R;
import com.zentafen.taxi.http.AsynHttpManager;
import com.zentafen.taxi.model.AcceptOrder;
import com.zentafen.taxi.net.service.CommonPostService;
import com.zentafen.taxi.ui.customview.CircleProgress;
import com.zentafen.taxi.ui.voice.upload.AudioUploadService;
import com.zentafen.taxi.ui.voice.upload.IUploadCallback;
import com.zentafen.taxi.util.Logger;
import com.zentafen.taxi.util.Unlock;
import com.zentafen.taxi.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitingProgressActivity extends BaseActivity implements View.OnClickListener, IUploadCallback, CommonPostService.CommonPostCallback {
	
	private static final String TAG = WaitingProgressActivity.class.getSimpleName();
	/**
	 * Handler message code. It shares the value 3 with ORDER_ACCEPTED_STATUS, but the two are
	 * never compared with each other: this one goes to mHandler, the other is a result code and a
	 * server status.
	 */
	private static final int ORDER_FAILED = 3;
	/**
	 * Both the status value in the poll response that means a driver accepted, and the result code
	 * handed back with the AcceptOrder extra.
	 */
	public static final int ORDER_ACCEPTED_STATUS = 3 ;
	public static final int ORDER_FAILED_RESULTCODE = 4 ;
	private static final int TIMER_COUNT_DOWN = 1;
	private static final int CONTINUE_WAITING_TIME_COUNT_DOWN = 2;
	private static final int GET_DRIVER_STATUS = 5 ;
	private ImageView backBtn,logoView;
	private TextView timerDownTxt,orderSendTxt,lastPrice,price0,price5,price10,price20,price50;
	private Timer timer;
	private Context mContext;
	private Button reSendBtn,addPriceReSendBtn,continueWaitingBtn,failedOrderCancleBtn,failedOrderPricingBtn;
	/**
	 * Reward picked in the price strip, kept as a String because it is written into the params map
	 * on re-send.
	 */
	private String priceValue = "0";
	private CircleProgress mCircleProgressBar;
	private RelativeLayout loadingLayout;
	private LinearLayout priceLayout,failedLayout;
	/**
	 * Form fields sent with the audio upload; on re-send only an existing "reward" entry is
	 * overwritten.
	 */
	private HashMap<String,String> params;
	/**
	 * isUpdateContinueBtnFlag picks which message the first timer posts; isLastOrdering stops
	 * showButtons from firing again after an add-price re-send.
	 */
	private boolean isUpdateContinueBtnFlag = false ,isLastOrdering = false;
	/**
	 * Seconds left in the current wait, reset to 90 on each new wait.
	 */
	private int timerInit = 90;
	private PowerManager.WakeLock mLock;
	private boolean isReSend = false ;
	private String mOrderId;
	/**
	 * Set when the cancel endpoint answers 470, so the cancel button then finishes without sending
	 * another cancel request.
	 */
	private boolean isDriverInfoStatusOk = false ;
	private Timer orderStatustimer = null ;
	
	/**
	 * Timer tasks run on background threads, so all view changes are made here on the main thread.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
				switch(msg.what){
				case TIMER_COUNT_DOWN:
					// Each tick decrements first, so the first tick shows 89 and the last visible
					// value is 1; the tick that reaches 0 takes the failure branch.
					timerInit--;
					if(timerInit > 0){
						timerDownTxt.setText(timerInit+"\"");
						updateContinueWaitingBtn(timerInit);
						// Maps seconds left to progress: 89 left gives 0, 60 left gives 290, 1
						// left gives 880.
						mCircleProgressBar.setMainProgress((90-1-timerInit)*10);
						// After 30 seconds the re-send and back buttons appear, but not during a
						// wait started by an add-price re-send.
						if(!isLastOrdering && timerInit == 60){
							showButtons();
						}
					}else{
						// Time is up: stop ticking and swap whichever panel is visible for the
						// failure panel.
						timer.cancel();
						if(loadingLayout.getVisibility() == View.VISIBLE){
							loadingLayout.setVisibility(View.GONE);
							reSendBtn.setVisibility(View.GONE);
						}
						if(priceLayout.getVisibility() == View.VISIBLE ){
							priceLayout.setVisibility(View.GONE);
						}
						failedLayout.setVisibility(View.VISIBLE);
					}
					break;
				// Ticks while the price panel is open: same countdown and continue-button text,
				// but no progress ring and no showButtons; the timer keeps running after reaching
				// 0, which re-shows the failure panel each tick.
				case CONTINUE_WAITING_TIME_COUNT_DOWN:
					timerInit--;
					if(timerInit > 0){
						updateContinueWaitingBtn(timerInit);
						timerDownTxt.setText(timerInit+"\"");
					}else{
						failedLayout.setVisibility(View.VISIBLE);
						priceLayout.setVisibility(View.GONE);
					}
					break;
				case ORDER_FAILED :
					loadingLayout.setVisibility(View.GONE);
					failedLayout.setVisibility(View.VISIBLE);
					break ;
				// Poll tick; without an access token polling stops instead of sending a request.
				case GET_DRIVER_STATUS:
					if (!TextUtils.isEmpty(CallTaxiApplication.getApplication().getAccessToken())) {
						requestDriverInfo() ;
					} else {
						if(orderStatustimer != null){
							orderStatustimer.cancel();
						}
					}
					break ;
				}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordering_waiting);
		// Extras must be present; "drivers" fills the initial "order sent" message before the
		// upload reports its own car count.
		int drivers = getIntent().getExtras().getInt("drivers");
		params = (HashMap<String, String>) getIntent().getExtras().getSerializable("params");
		mContext = this;
		loadingLayout = (RelativeLayout) findViewById(R.id.loadingLayout);
		mCircleProgressBar = (CircleProgress) findViewById(R.id.waiting_progress);
		backBtn = (ImageView) findViewById(R.id.goback);
		timerDownTxt = (TextView) findViewById(R.id.timer_countdown);
		orderSendTxt = (TextView) findViewById(R.id.order_sended_msg);
		reSendBtn = (Button) findViewById(R.id.priced_resend);
		String txt = String.format(getResources().getString(R.string.order_sended_msg), drivers);
		orderSendTxt.setText(txt);
		backBtn.setVisibility(View.GONE);
		reSendBtn.setVisibility(View.GONE);
		backBtn.setOnClickListener(this);
		reSendBtn.setOnClickListener(this);
		priceLayout = (LinearLayout) findViewById(R.id.addprice_layout);
		price0 = (TextView) findViewById(R.id.price0);
		price5 = (TextView) findViewById(R.id.price5);
		price10 = (TextView) findViewById(R.id.price10);
		price20 = (TextView) findViewById(R.id.price20);
		price50 = (TextView) findViewById(R.id.price50);
		// lastPrice must be set before resetPriceView, which restyles lastPrice before
		// highlighting the new choice.
		lastPrice = price0;
		resetPriceView(price0);
		continueWaitingBtn = (Button) findViewById(R.id.continue_waitingBtn);
		addPriceReSendBtn = (Button) findViewById(R.id.addPriceResendBtn);
		continueWaitingBtn.setOnClickListener(this);
		addPriceReSendBtn.setOnClickListener(this);
		price0.setOnClickListener(this);
		price5.setOnClickListener(this);
		price10.setOnClickListener(this);
		price20.setOnClickListener(this);
		price50.setOnClickListener(this);
		failedLayout = (LinearLayout) findViewById(R.id.order_failed_layout);
		failedOrderCancleBtn = (Button) findViewById(R.id.cancelBtn);
		failedOrderPricingBtn = (Button) findViewById(R.id.addpricetry);
		failedOrderCancleBtn.setOnClickListener(this);
		failedOrderPricingBtn.setOnClickListener(this);
		
		logoView = (ImageView) findViewById(R.id.logo);
		loadingLayout.setVisibility(View.VISIBLE);
		priceLayout.setVisibility(View.GONE);
		failedLayout.setVisibility(View.GONE);
			
		timerInit = 90;
		timer = new Timer();
		// Delay 0 makes the first tick fire at once, so the display leaves 90 immediately.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(!isUpdateContinueBtnFlag){
					mHandler.sendEmptyMessage(TIMER_COUNT_DOWN);
				}else{
					mHandler.sendEmptyMessage(CONTINUE_WAITING_TIME_COUNT_DOWN);
				}
				
			}
		}, 0, 1000);
		// The order is only created by this upload; with no params nothing is sent and only the
		// countdown runs.
		if(params != null && params.size() > 0){
			uploadAudioFile(MainMapActivity.getRecordAmrFilePath(), params, this);
		}
		// Built here and registered in onResume, which always runs after onCreate.
		mFilter = new IntentFilter("action_order_notify");
		mFilter.addAction("com.zentafen.exception.oauth");

	}
	
	/**
	 * Posts the order id to the status endpoint with this activity as the callback, so results
	 * arrive in onCommonPostSuccess or onCommonPostFail. Without an order id or access token it
	 * finishes with the failure code.
	 */
	private void requestDriverInfo(){
		Logger.e(TAG,"requestDriverInfo");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		if(!TextUtils.isEmpty(mOrderId) && !TextUtils.isEmpty(CallTaxiApplication.getApplication().getAccessToken())){
			Logger.e(TAG,"requestDriverInfo mOrderId");
			params.add(new BasicNameValuePair("order_id", mOrderId));
			AsynHttpManager.getInstance().asynHttpPostLoad(mContext, this, "http://api.taxi-service.example/p/order/get-Status", params,false);
		}else{
			setResult(ORDER_FAILED_RESULTCODE);
			finish();
		}
	}
	
	private IntentFilter mFilter;
	
	/**
	 * Registration is paired with the unregister in onPause, so broadcasts are only handled while
	 * the activity is in front.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        Logger.e(TAG, "=======onResume=======");
        registerReceiver(receiver, mFilter);
	}

	
    /**
     * A push notice asks for the status at once instead of waiting for the next poll tick, waking
     * the screen first if it is locked; an auth error stops both timers so no further requests are
     * made.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	String action = intent.getAction() ;
        	Logger.e(TAG,"action:"+action);
            if(action.equals("action_order_notify")){
            	Logger.d(TAG, "getui Action has been recieved");
            	if(Unlock.isScreenLocked(mContext)){
    				Unlock.ShakingVoiceBrightScreenUnlock(0, mContext, null);
    			}
            	if (!isOrderSuccess) {
          			requestDriverInfo() ;
        		}
            }else if ("com.zentafen.exception.oauth".equals(action)) {
				if (timer != null) {
					timer.cancel();
				}
				if (orderStatustimer != null ) {
					orderStatustimer.cancel();
				}
			}
        }  
    }; 
    
	@Override
	protected void onPause() {
		super.onPause();
		Logger.e(TAG, "=======onPause=======");
		this.unregisterReceiver(receiver);
	}
    
	/**
	 * Cancelling both timers stops messages arriving after destroy; the wake lock taken when an
	 * order is accepted is released here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		priceValue = "0";
		if(timer != null){
			timer.cancel();
		}
		if(orderStatustimer != null){
			orderStatustimer.cancel();
		}
		if(mLock != null && mLock.isHeld()){
			mLock.release();
		}
	}
	
	/**
	 * Back is always consumed; before 30 seconds have passed (timerInit 60 or more) it does
	 * nothing, afterwards it asks whether to cancel.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if(timerInit < 60){
				showNotifyDialog();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	/**
	 * OK sends a cancel for mOrderId; with no id yet orderCancelRequest just finishes with the
	 * failure code.
	 */
	private void showNotifyDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.order_ask_title));
		builder.setMessage(mContext.getString(R.string.order_back_notifiy_msg)).
		setPositiveButton(android.R.string.ok,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton){
		            	orderCancelRequest(mOrderId);
		            	Logger.d(TAG, "back key pressed");
		            }
		        }
		    ).setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}
	
	private void showButtons(){
		reSendBtn.setVisibility(View.VISIBLE);
		backBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.goback:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.order_ask_title));
			builder.setMessage(mContext.getString(R.string.order_back_notifiy_msg)).
			setPositiveButton(android.R.string.ok,
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	orderCancelRequest(mOrderId);
			            }
			        }
			    ).setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
			break;
		// After a 470 answer the order can no longer be cancelled on the server, so the screen
		// just closes; otherwise a cancel request decides.
		case R.id.cancelBtn :
			MobclickAgent.onEvent(this, "FailCancelButton");
			isReSend = false;
			if (isDriverInfoStatusOk) {
				setResult(ORDER_FAILED_RESULTCODE);
				finish() ;
			} else {
				orderCancelRequest(mOrderId);
			}
			break;
		// Each price cell highlights itself and records its reward; the value is only sent when
		// the order is re-uploaded.
		case R.id.price0:
			resetPriceView(price0);
			priceValue = "0";
			break;
		case R.id.price5:
			resetPriceView(price5);
			priceValue = "5";
			break;
		case R.id.price10:
			resetPriceView(price10);
			priceValue = "10";
			break;
		case R.id.price20:
			resetPriceView(price20);
			priceValue = "20";
			break;
		case R.id.price50:
			resetPriceView(price50);
			priceValue = "50";
			break;
		// From the failure panel the countdown is over, so the price panel opens without the
		// continue-waiting button and the re-send button is centred at a fixed width of 140
		// pixels.
		case R.id.addpricetry:
			MobclickAgent.onEvent(this, "FailPriceMarkupButton");
			if(priceLayout.getVisibility() != View.VISIBLE){
				priceLayout.setVisibility(View.VISIBLE);
			}
			if(failedLayout.getVisibility() != View.GONE){
				failedLayout.setVisibility(View.GONE);
			}
			continueWaitingBtn.setVisibility(View.GONE);
			try{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						140, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				addPriceReSendBtn.setGravity(Gravity.CENTER);
	            addPriceReSendBtn.setLayoutParams(layoutParams);
			}catch(Exception e){
				e.printStackTrace();
			}
			resetPriceView(price0);
			priceValue = "0";
			break;
		// Opens the price panel while the countdown continues; the flag makes the running timer
		// post CONTINUE_WAITING messages so the seconds show on the continue button instead.
		case R.id.priced_resend:
			MobclickAgent.onEvent(this, "60SecondPriceMarkupButton");
			isReSend = true ;
			priceLayout.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			reSendBtn.setVisibility(View.GONE);
			isUpdateContinueBtnFlag = true;
			break;
		// Returns to the waiting panel, resumes full countdown ticks and drops the chosen reward.
		case R.id.continue_waitingBtn:
			priceLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			isUpdateContinueBtnFlag = false;
			isReSend = false;
			if(reSendBtn.getVisibility() != View.VISIBLE){
				reSendBtn.setVisibility(View.VISIBLE);
			}
			resetPriceView(price0);
			priceValue = "0";
			break;
		// Starts a fresh 90-second wait with a new timer. With no order yet the upload is sent
		// directly; otherwise the old order is cancelled first, and because isReSend is true the
		// cancel callback re-uploads with the new reward.
		case R.id.addPriceResendBtn:
			MobclickAgent.onEvent(this, "PriceMarkupPageResendButton");
			if(!Util.isNetAvaliable(mContext)){
				toastMsg(mContext.getString(R.string.network_unavailable));
			}else{
				timerInit = 90;
				loadingLayout.setVisibility(View.VISIBLE);
				priceLayout.setVisibility(View.GONE);
				timer.cancel();
				isLastOrdering = true;
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(TIMER_COUNT_DOWN);
					}
				}, 0, 1000);
				isReSend = true ;
				if(TextUtils.isEmpty(mOrderId)){
					uploadAudioFile(MainMapActivity.getRecordAmrFilePath(), params, this);
				}else{
					orderCancelRequest(mOrderId);
				}
			}
			
			break;
		}
	}
	
	/**
	 * The continue button shows the seconds left, formatted into the continue_waiting string.
	 */
	private void updateContinueWaitingBtn(int time){
		String txt = String.format(getResources().getString(R.string.continue_waiting), time);
		continueWaitingBtn.setText(txt);
	}
	
	/**
	 * The strip has rounded ends: price0 uses left drawables, price50 right ones, the rest middle
	 * ones. The previous choice is reset to the black style for its position, then the clicked
	 * cell gets the yellow style.
	 */
	private void resetPriceView(TextView clickingView){
		if(lastPrice == price0){
			lastPrice.setBackgroundDrawable(getResources().getDrawable(R.drawable.leftjia_bgblack));
			lastPrice.setTextColor(getResources().getColor(R.color.main_reward));
		}else if(lastPrice == price50){
			lastPrice.setTextColor(getResources().getColor(R.color.main_reward));
			lastPrice.setBackgroundDrawable(getResources().getDrawable(R.drawable.rightjia_bgblack));
		}else{
			lastPrice.setTextColor(getResources().getColor(R.color.main_reward));
			lastPrice.setBackgroundDrawable(getResources().getDrawable(R.drawable.midjia_bgb));
		}
		if(clickingView == price0){
			clickingView.setBackgroundDrawable(getResources().getDrawable(R.drawable.leftjia_bgyellow));
			clickingView.setTextColor(getResources().getColor(R.color.white));
		}else if(clickingView != price50){
			clickingView.setBackgroundDrawable(getResources().getDrawable(R.drawable.midjia_bgy));
			clickingView.setTextColor(getResources().getColor(R.color.white));
		}else{
			clickingView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rightjia_bgyellow));
			clickingView.setTextColor(getResources().getColor(R.color.white));
		}
		lastPrice = clickingView;
	}
	
	/**
	 * Runs only with network; the service is given the form fields and reports to the given
	 * callback.
	 */
	public void uploadAudioFile(String filePath, HashMap<String, String> params, IUploadCallback callback){
		if(Util.isNetAvaliable(mContext)){
			AudioUploadService uploadService = new AudioUploadService(params);
			uploadService.setCallback(callback);
			uploadService.execute(filePath);
		}else{
			toastMsg(mContext.getString(R.string.network_unavailable));
		}
    }

	/**
	 * Handles the response that carries the new order: stores its id, shows its car count and
	 * starts polling.
	 */
	@Override
	public void onSuccess(JSONObject response) {
		int carCount = 0;
		Logger.d(TAG, "res : " + response.toString());
		if(Unlock.isScreenLocked(mContext)){
			Unlock.ShakingVoiceBrightScreenUnlock(0, mContext, null);
		}
		int resCode;
		try {
			// A missing ret_code reads as 0 and takes the error toast branch.
			resCode = response.isNull("ret_code") ? 0 : response.getInt("ret_code");
			if(resCode == 200){
				String ret_msg = response.getString("ret_msg");
				JSONObject orderObject = response.getJSONObject("result");
				mOrderId = orderObject.getString("order_id");
				carCount = orderObject.isNull("car_count") ? 0 : orderObject.getInt("car_count");
				// Zero or missing car count means no taxi received the order, so the failure panel
				// is shown and polling is not started.
				if(carCount <= 0){
					toastMsg(mContext.getString(R.string.no_car_notify));
					mHandler.sendEmptyMessage(ORDER_FAILED);
					return;
				}
				String txt = String.format(getResources().getString(R.string.order_sended_msg), carCount);
				orderSendTxt.setText(txt);
				Logger.d(TAG, "the opening orderId :" + mOrderId);
				// poll the order status every two seconds
				if (orderStatustimer != null) orderStatustimer.cancel();
				orderStatustimer = new Timer();
				orderStatustimer.schedule(new TimerTask() {
		    			
		    			@Override
		    			public void run() {
		    				mHandler.sendEmptyMessage(GET_DRIVER_STATUS);
		    			}
		  		  }, 0, 2000);
			}else{
				toastMsg("服务器异常");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}

	/**
	 * 455 closes the screen, any other code shows the failure panel; a null response or missing
	 * ret_code changes nothing.
	 */
	@Override
	public void onFail(JSONObject response, Exception e) {
		int resCode = 0;
		String ret_msg = "";
		try {
			if (response != null) {
				ret_msg = response.isNull("ret_msg") ? "": response.getString("ret_msg");
				resCode = response.getInt("ret_code");
				if (resCode == 455) {
					toastMsg(mContext.getString(R.string.username_is_closed));
					finish();
				} else if (resCode == 460) {
					toastMsg(mContext.getString(R.string.no_car_notify));
					mHandler.sendEmptyMessage(ORDER_FAILED);
				} else {
					mHandler.sendEmptyMessage(ORDER_FAILED);
				}
				Logger.d(TAG, "rescode : " + resCode + ",msg : " + ret_msg);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	private boolean isOrderSuccess =  false ;

	/**
	 * Poll result. Status 2 only refreshes the car count and leaves polling running; any other
	 * outcome, including a non-200 code or a parse exception, cancels the poll.
	 */
	@Override
	public void onCommonPostSuccess(JSONObject res) {
		if (res != null) {
			Logger.e(TAG,"looper order status:"+res);
			Logger.d(TAG, "order successfull");
			try {
				int resCode = res.getInt("ret_code");
				if(resCode == 200){
					JSONObject dataObject = res.getJSONObject("result");
					String create_time = dataObject.getString("create_time");
					String current_time = dataObject.getString("current_time");
					int status = dataObject.isNull("status") ? 0 : dataObject.getInt("status");
					int carCount = dataObject.getInt("car_count");
					// still waiting for a driver: refresh the count and keep polling
					if (status == 2) {
						String txt = String.format(
								getResources().getString(
										R.string.order_sended_msg), carCount);
						orderSendTxt.setText(txt);
						return;
					}
					// session_id falls back to an empty string; position coordinates fall back to
					// 0.
					String session_id = dataObject.isNull("session_id") ? ""
							: dataObject.getString("session_id");
					JSONObject driver_info = dataObject.isNull("driver_info") ? null
							: dataObject.getJSONObject("driver_info");

					JSONObject position = driver_info
							.getJSONObject("position");
					double longitude = position.isNull("longitude") ? 0
							: position.getDouble("longitude");
					double latitude = position.isNull("latitude") ? 0
							: position.getDouble("latitude");
					int service_time = driver_info.getInt("service_times");
					String _id = driver_info.getString("_id");
					String cellPhone = driver_info.getString("cellphone");
					String company = driver_info.getString("company");
					String name = driver_info.getString("name");
					String head = driver_info.getString("head");
					String plate = driver_info.getString("plate");
					int assess_goods = driver_info.getInt("assess_goods");
					int per_assess = driver_info.getInt("per_assess");
					// Rating is capped and defaulted: 95 stays 95, while 0 or 120 both become 100.
					if(per_assess == 0 || per_assess >= 100){
						per_assess = 100 ;
					}
					if (orderStatustimer != null) {
						orderStatustimer.cancel() ;
					}
					// Only an accepted status builds the result; other statuses just stop polling
					// and leave the screen open.
					if (status == ORDER_ACCEPTED_STATUS) {
						AcceptOrder ao = new AcceptOrder(null, create_time,
								current_time, session_id, service_time, _id,
								cellPhone, company, name, plate, head,
								assess_goods, per_assess, carCount, latitude,
								longitude);
						Window win = getWindow();
						// Lets the result show over the lock screen and turns the screen on; a
						// full wake lock is added only when the screen is off.
						win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
						PowerManager pm = (PowerManager) WaitingProgressActivity.this.getSystemService(Context.POWER_SERVICE);
						boolean isScreenOn = pm.isScreenOn();
						if(!isScreenOn){
							mLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,TAG);
							mLock.acquire();
						}
						
						// The caller receives the driver details and order id with result code
						// ORDER_ACCEPTED_STATUS.
						Intent intent = new Intent();
						intent.putExtra("order", ao);
						intent.putExtra("orderId", mOrderId);
						Logger.d(TAG, "the opening orderId get : " + mOrderId);
						setResult(ORDER_ACCEPTED_STATUS, intent);
						Logger.d(TAG, "order successfull,return mainView");
						finish();
					}
				}
				if(orderStatustimer != null){
					orderStatustimer.cancel();
				}
				
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(TAG,e.getMessage());
			if(orderStatustimer != null){
				orderStatustimer.cancel();
			}
		}
			
		}
		
	}

	/**
	 * Only logs, so the poll keeps running and retries on the next tick.
	 */
	@Override
	public void onCommonPostFail(int errorCode, String message) {
		Logger.d(TAG,"order statu, errorCode : " + errorCode + ",message :" + message) ;
	}
	
	
	/**
	 * Handles the cancel request sent by orderCancelRequest.
	 */
	CommonPostService.CommonPostCallback orderCancelCallBack = new CommonPostService.CommonPostCallback() {
		
		@Override
		public void onCommonPostSuccess(JSONObject response) {
			try{
				int resCode = response.getInt("ret_code");
				if (resCode == 200) {
					// During a re-send a successful cancel is followed by a new upload carrying
					// the chosen reward; priceValue is reset before uploading and isReSend cleared
					// afterwards.
					if (isReSend) {
						if (params != null) {
							// The reward is only replaced when the map already has that key;
							// otherwise the re-upload carries the original fields.
							if (params.containsKey("reward")) {
								params.remove("reward");
								params.put("reward", priceValue);
							}
							priceValue = "0";
							uploadAudioFile(MainMapActivity.getRecordAmrFilePath(), params,
									WaitingProgressActivity.this);
							isReSend = false;
						}
					} else {
						setResult(ORDER_FAILED_RESULTCODE);
						finish();
					}
				}else if (resCode == 470) {
					isDriverInfoStatusOk =  true ;
					String msg = response.getString("ret_msg");
					toastMsg(msg);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		// Any failed cancel closes the screen with the failure code.
		@Override
		public void onCommonPostFail(int errorCode, String message) {
			toastMsg(message);
			setResult(WaitingProgressActivity.ORDER_FAILED_RESULTCODE);
			finish() ;
		}
	};
	
	/**
	 * With no order id or no network the screen closes at once; otherwise the cancel result
	 * arrives in orderCancelCallBack.
	 */
	private void orderCancelRequest(String orderId) {
		ArrayList<NameValuePair> params;
		if(TextUtils.isEmpty(orderId) || !Util.isNetAvaliable(mContext)){
			setResult(ORDER_FAILED_RESULTCODE);
			finish();
		}else{
			if(Util.isNetAvaliable(mContext)){
				params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("order_id", orderId));
				AsynHttpManager.getInstance().asynHttpPostLoad(mContext, orderCancelCallBack, "http://api.taxi-service.example/p/order/cancel", params, true);
			}else{
				toastMsg(mContext.getString(R.string.network_unavailable));
			}
		}
	}


}

/*
 * Map home screen. It registers with YcLocationManager in onCreate and unregisters in onDestroy.
 * Each fix that is not already corrected is first corrected on a background task. The corrected
 * fix moves the my-location marker and centers the map, and it triggers a nearby-taxi query whose
 * results fill the car overlay and mCarCount. Holding the speak button records order.amr.
 * Releasing it after at least one second while signed in starts WaitingProgressActivity with the
 * corrected coordinates, the last Baidu address and the car count. An accepted result stores the
 * AcceptOrder, shows the driver, and enables chat with that order's session.
 */
package com.zentafen.taxi.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.mapabc.mapapi.core.GeoPoint;
import com.mapabc.mapapi.core.OverlayItem;
import com.mapabc.mapapi.map.MapActivity;
import com.mapabc.mapapi.map.MapController;
import com.mapabc.mapapi.map.MapView;
import com.zentafen.location.YcLocationListener;
import com.zentafen.location.YcLocationManager;
import com.zentafen.location.ZentafenLocation;
import com.zentafen.taxi.R;
import com.zentafen.taxi.http.AsynHttpLoading;
import com.zentafen.taxi.model.AcceptOrder;
import com.zentafen.taxi.model.CarModel;
import com.zentafen.taxi.model.MapPopupView;
import com.zentafen.taxi.model.MyLocationOverLayPoint;
import com.zentafen.taxi.model.OverItemPoint;
import com.zentafen.taxi.model.OverItemT;
import com.zentafen.taxi.util.ActivityUtil;
import com.zentafen.taxi.util.CallTaxiLocationManager;
import com.zentafen.taxi.util.CorrectionLatLng;
import com.zentafen.taxi.util.FileUtil;
import com.zentafen.taxi.util.Logger;
import com.zentafen.taxi.widget.HeadImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面：地图上显示我的位置、附近出租车和接单司机；按住说话叫车，预约、我的订单、联系司机。
 */
public class MainMapActivity extends MapActivity implements YcLocationListener,
		View.OnClickListener, View.OnTouchListener {

	private static final String TAG = MainMapActivity.class.getSimpleName();
	/**
	 * Request code for WaitingProgressActivity. onActivityResult reacts only to its result codes,
	 * without checking this value.
	 */
	private static final int REQUEST_ORDER = 1;

	private MapView mMapView;
	private MapController mMapController;
	private TextView mPopupText;
	private Button mChatBtn;
	private MyLocationOverLayPoint mMyLocationOverlay;
	private OverItemT mCarOverlay;
	private OverItemPoint mDriverOverlay;
	private MapPopupView mRatingPopup;
	private Location mLocation; // 纠偏后的当前位置
	private int mCarCount; // 最近一次加载的附近车辆数
	private MediaRecorder mRecorder;
	private long mRecordStart;
	private AcceptOrder mAcceptOrder;
	private String mOrderId;

	/** 录音文件（AMR）路径 */
	public static String getRecordAmrFilePath() {
		// Always the same path, so each new order recording overwrites the previous one.
		return new File(Environment.getExternalStorageDirectory(), "calltaxi/voice/order.amr").getAbsolutePath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mMapView = (MapView) findViewById(R.id.mapview);
		mMapController = mMapView.getController();
		mMapController.setZoom(14);
		mPopupText = (TextView) findViewById(R.id.popview_text);
		mChatBtn = (Button) findViewById(R.id.chatting);
		((HeadImage) findViewById(R.id.driver_head)).setDefaultBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.ico_driver));
		// Stays disabled until showDriver runs, so the chatting click below only happens once
		// mAcceptOrder is set.
		mChatBtn.setEnabled(false);

		mMyLocationOverlay = new MyLocationOverLayPoint(this, mMapView, R.drawable.location_icon);
		mCarOverlay = new OverItemT(getResources().getDrawable(R.drawable.taxi_icon), this, null,
				new OverItemT.PopupViewTapListener() {
					@Override
					public void onPopupViewTap() {
						mMapView.invalidate();
					}
				}, mMapView, mPopupText, mMapController);
		mDriverOverlay = new OverItemPoint(getResources().getDrawable(R.drawable.ico_driver), this,
				new OverItemPoint.ClickCallBack() {
					@Override
					public void click(OverlayItem overlayItem) {
						// 点击司机图标：弹出司机好评率
						mRatingPopup.addOverlay(overlayItem, "",
								String.format("好评率 %d%%", mAcceptOrder.getPerAssess()));
						mMapView.invalidate();
					}
				});
		mRatingPopup = new MapPopupView(this, getResources().getDrawable(R.drawable.ico_driver));
		mRatingPopup.setPopupViewListener(new MapPopupView.PopupViewTapListener() {
			@Override
			public void onPopupViewTap() {
				mRatingPopup.dismiss();
				mMapView.invalidate();
			}
		});
		mMapView.getOverlays().add(mMyLocationOverlay);
		mMapView.getOverlays().add(mCarOverlay);
		mMapView.getOverlays().add(mDriverOverlay);
		mMapView.getOverlays().add(mRatingPopup);

		ActivityUtil.setViewsOnClickListener(this, findViewById(R.id.orderbtn),
				findViewById(R.id.morebtn), mChatBtn);
		findViewById(R.id.speakbtn).setOnTouchListener(this);
		// Paired with the removal in onDestroy, so the location manager stops calling this
		// activity once it is destroyed.
		YcLocationManager.getInstance(getApplicationContext()).registerYcLocationListener(this);
	}

	@Override
	protected void onDestroy() {
		YcLocationManager.getInstance(getApplicationContext()).removeYcLocationListener(this);
		// Releases the microphone if the activity is destroyed during a recording.
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(ZentafenLocation location) {
		if (location == null) {
			return;
		}
		// A fix that is already corrected is shown directly, with no background task or network
		// call.
		if (location.isCorrected()) {
			showLocation(location);
		} else {
			// 纠偏要访问网络，放到后台线程；纠偏副本，不改定位管理器保存的原始定位
			new AsyncTask<Location, Void, Location>() {
				@Override
				protected Location doInBackground(Location... params) {
					return CorrectionLatLng.getCorrectionLatlng(params[0], getString(R.string.map_key));
				}

				@Override
				protected void onPostExecute(Location result) {
					showLocation(result);
				}
			}.execute(new ZentafenLocation(location));
		}
	}

	private void showLocation(Location location) {
		// Keeps the shown, corrected position. stopRecord sends these coordinates with the order.
		mLocation = location;
		mMyLocationOverlay.onLocationChanged(location);
		// Degrees become integer microdegrees, for example 39.912345 gives 39912345. The cast cuts
		// off any digits beyond the sixth decimal place.
		mMapController.animateTo(new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6)));
		mMapView.invalidate();
		// Every fix that is shown starts a new nearby-taxi request.
		loadNearbyCars(location);
	}

	/** 加载当前位置附近的出租车 */
	private void loadNearbyCars(Location location) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
		params.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
		AsynHttpLoading loading = new AsynHttpLoading(null);
		loading.setHttpLoadRes(new AsynHttpLoading.HttpLoadReponse() {
			@Override
			public void loadSuccess(String result) {
				try {
					// Expects a body like {"result":[car, ...]}, where each element is parsed with
					// CarModel.parseJSON.
					JSONArray array = new JSONObject(result).getJSONArray("result");
					List<CarModel> cars = new ArrayList<CarModel>();
					for (int i = 0; i < array.length(); i++) {
						cars.add(CarModel.parseJSON(array.getJSONObject(i)));
					}
					// The count is later sent to WaitingProgressActivity as the "drivers" extra.
					mCarCount = cars.size();
					mCarOverlay.refreshData(cars);
					mMapView.invalidate();
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage());
				}
			}

			@Override
			public void loadfailed(String errorMessage, String result) {
				Logger.e(TAG, errorMessage);
			}
		});
		loading.execute("/p/driver/nearby", params);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopRecord();
			break;
		}
		// 返回 false，按钮仍显示按下状态
		return false;
	}

	private void startRecord() {
		// Without external storage no recording starts, so the matching stopRecord sees a null
		// recorder and does nothing.
		if (!FileUtil.sdCardIsAvailable()) {
			Toast.makeText(this, R.string.sdcard_no_exsit, Toast.LENGTH_SHORT).show();
			return;
		}
		File file = new File(getRecordAmrFilePath());
		// Creates calltaxi/voice if needed, because MediaRecorder does not create missing folders.
		file.getParentFile().mkdirs();
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(file.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
			mRecordStart = SystemClock.uptimeMillis();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
			// On any setup failure the recorder is released and cleared, so the release that
			// follows does not try to send an order.
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void stopRecord() {
		if (mRecorder == null) {
			return;
		}
		try {
			// stop can throw, for example when almost no audio was captured. The recorder is still
			// released below and the order step continues.
			mRecorder.stop();
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage());
		}
		mRecorder.release();
		mRecorder = null;
		// Presses shorter than one second are rejected. For example, 800 ms shows the too-short
		// toast and sends nothing.
		if (SystemClock.uptimeMillis() - mRecordStart < 1000) {
			Toast.makeText(this, R.string.record_time_short, Toast.LENGTH_SHORT).show();
		} else if (ActivityUtil.isLogined(this)) {
			BDLocation bd = CallTaxiLocationManager.getInstance(this).getLastLocation();
			HashMap<String, String> params = new HashMap<String, String>();
			// Until a corrected fix has been shown, the order carries 0 for both coordinates.
			params.put("latitude", String.valueOf(mLocation == null ? 0 : mLocation.getLatitude()));
			params.put("longitude", String.valueOf(mLocation == null ? 0 : mLocation.getLongitude()));
			// The address comes from the last Baidu fix, with "" when there is no fix or no
			// address.
			params.put("start_description", bd == null || bd.getAddrStr() == null ? "" : bd.getAddrStr());
			params.put("reward", "0");
			Intent intent = new Intent(this, WaitingProgressActivity.class);
			intent.putExtra("drivers", mCarCount);
			// HashMap is Serializable, so the whole parameter map travels as one Intent extra.
			intent.putExtra("params", params);
			startActivityForResult(intent, REQUEST_ORDER);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an accepted result that comes with data shows a driver. Result codes other than
		// accepted and failed, such as a plain back press, are ignored.
		if (resultCode == WaitingProgressActivity.ORDER_ACCEPTED_STATUS && data != null) {
			mAcceptOrder = (AcceptOrder) data.getSerializableExtra("order");
			mOrderId = data.getStringExtra("orderId");
			showDriver();
		} else if (resultCode == WaitingProgressActivity.ORDER_FAILED_RESULTCODE) {
			Toast.makeText(this, R.string.order_error, Toast.LENGTH_SHORT).show();
		}
	}

	/** 司机接单：地图上显示司机位置，显示姓名、车牌和头像，可以联系司机 */
	private void showDriver() {
		GeoPoint point = new GeoPoint((int) (mAcceptOrder.getLatitude() * 1E6),
				(int) (mAcceptOrder.getLongitude() * 1E6));
		mRatingPopup.dismiss();
		// Removes the previous driver's marker, so only the latest accepted driver is shown.
		mDriverOverlay.removeOverlayAll();
		mDriverOverlay.addOverlay(new OverlayItem(point, mAcceptOrder.getName(), mAcceptOrder.getPlate()));
		((TextView) findViewById(R.id.driver_name)).setText(mAcceptOrder.getName());
		((TextView) findViewById(R.id.car_plate)).setText(mAcceptOrder.getPlate());
		((HeadImage) findViewById(R.id.driver_head)).asyncSetImageBitmap(mAcceptOrder.getHead());
		findViewById(R.id.driver_car_layout).setVisibility(View.VISIBLE);
		mChatBtn.setEnabled(true);
		mMapView.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.orderbtn:
			if (ActivityUtil.isLogined(this)) {
				Intent intent = new Intent(this, AppointOrderCommitActivity.class);
				// The start city, address and coordinates are passed only when a last Baidu fix
				// exists. Otherwise the order screen opens without them.
				BDLocation bd = CallTaxiLocationManager.getInstance(this).getLastLocation();
				if (bd != null) {
					intent.putExtra(AppointOrderCommitActivity.KEY_CITY_NAME, bd.getCity());
					intent.putExtra(AppointOrderCommitActivity.KEY_START_ADDR, bd.getAddrStr());
					intent.putExtra(AppointOrderCommitActivity.KEY_START_LATITUDE, bd.getLatitude());
					intent.putExtra(AppointOrderCommitActivity.KEY_START_LONGITUDE, bd.getLongitude());
				}
				startActivity(intent);
			}
			break;
		case R.id.morebtn:
			if (ActivityUtil.isLogined(this)) {
				startActivity(new Intent(this, OrderListActivity.class));
			}
			break;
		case R.id.chatting:
			Intent intent = new Intent(this, ChatActivity.class);
			// mAcceptOrder is set by the time this button can be clicked, because showDriver is
			// the only place that enables it.
			intent.putExtra(ChatActivity.KEY_SESSION_ID, mAcceptOrder.getSessionId());
			intent.putExtra(ChatActivity.KEY_ORDER_ID, mOrderId);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Provider and status changes are ignored here, and only fixes update the map.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Location failures show nothing. The map keeps the last shown position.
	 */
	@Override
	public void onLocationFail(String provider) {
	}
}

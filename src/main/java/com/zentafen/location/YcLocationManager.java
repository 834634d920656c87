/*
 * Merges location fixes from the GPS, network and fallback sub managers into one best-known fix
 * and passes it to registered listeners. Each sub manager reports back through YcLocationListener.
 * onLocationChanged drops zero coordinates, ranks the fix with isBetterLocation and tags it with
 * the current cell. It then stores the fix as lastLocation and in a newest-first history, and
 * posts a message so listeners run on the handler's thread. A ten-second check loop starts the
 * mapabc manager when fixes stop coming, and a daemon thread stores an NTP clock offset in shared
 * preferences. getInstance builds the single instance, and destroy tears it down and clears it.
 */
package com.zentafen.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.zentafen.ntp.NtpTime;
import com.zentafen.ntp.SntpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YcLocationManager implements YcLocationListener {
	private static final String TAG = YcLocationManager.class.getSimpleName();

	public static final String ACTION_GPS_DISABLED = "com.zentafen.gps.disabled";
	public static final String MAPABC_PROVIDER = "mapabc";

	public static final String YC_WIFI_PROVIDER = "yc_wifi";
	public static final String YC_STATION_PROVIDER = "yc_station";

	private static final String ACTION_DATE_EXCEPTION = "com.zentafen.date.exception";

	public static final int MODEL_NORMAL = 1;
	public static final int MODEL_FAST = 2;
	public static final int MODEL_ORDER = 3;

	private static final String TIME_OFFER = "time_offer";

	private static final boolean DEBUG = false;

	/**
	 * Shared singleton, set by getInstance and cleared by destroy so that a later getInstance
	 * builds a fresh manager.
	 */
	private static YcLocationManager instance;

	/**
	 * Refilled from scratch on each satellite-status event.
	 */
	private List<GpsSatellite> numSatelliteList;
	private List<GpsStatusListener> listSatellite;

	/**
	 * Per-mode minimum time and distance between updates, handed to the GPS and network sub
	 * managers by setModel.
	 */
	private static long NORMAL_GPS_MIN_INTERVAL = 3 * 60 * 1000, ORDER_GPS_MIN_INTERVAL = 30 * 1000, FAST_GPS_MIN_INTERVAL = 5 * 1000; // 单位：毫秒
	private static float NORMAL_GPS_MIN_DISTANCE = 10, ORDER_GPS_MIN_DISTANCE = 5, FAST_GPS_MIN_DISTANCE = 2; // 单位:米

	private static long NORMAL_NETWORK_MIN_INTERVAL = 3 * 60 * 1000, ORDER_NETWORK_MIN_INTERVAL = 60 * 1000, FAST_NETWORK_MIN_INTERVAL = 30 * 1000; // 单位：毫秒
	private static float NORMAL_NETWORK_MIN_DISTANCE = 30, ORDER_NETWORK_MIN_DISTANCE = 10, FAST_NETWORK_MIN_DISTANCE = 5; // 单位:米

	/**
	 * One-minute window used by isBetterLocation: a fix newer than the current one by more than
	 * this always wins, and one older by more than this always loses.
	 */
	private static int ENOUGH_LONG = 1 * 60 * 1000;// 单位：毫秒

	private GpsLocationManager mGpsLocationManager;
	private NetworkLocationManager mNetworkLocationManager;
	private StationLocationManager mStationLocationManager;

	private MapAbcLocationManager mMapAbcLocationManager;

	private WifiLocationManager mWifiLocationManager;

	private Context context;
	private VerifyTimeThread verifyTimeThread;
	private Handler mHandler;
	private LocationManager mLocationManager;
	private TelephonyManager mTelephonyManager;
	private FileService service;
	private List<YcLocationListener> listListener;
	// 上次定位的结果
	private ZentafenLocation lastLocation;

	/**
	 * Starts in normal mode. onProviderDisabled reads it to decide whether to broadcast
	 * ACTION_GPS_DISABLED.
	 */
	private int currentMode = MODEL_NORMAL;
	/**
	 * Read once at construction; it picks which cell-location type onLocationChanged tries to cast
	 * to first.
	 */
	private int phoneType;

	/**
	 * Newest-first history of accepted fixes, where index 0 is the latest. onLocationChanged keeps
	 * it at 10 entries or fewer.
	 */
	private List<ZentafenLocation> listLocation;

	private static final long CHECK_LOCATION_TIME = 10 * 1000;
	/**
	 * Two hours between NTP syncs, unless notifyVerify wakes the thread earlier.
	 */
	private static final long VERIFY_TIME = 2 * 60 * 60 * 1000;// NTP服务器校对时间间隔

	private static final int MSG_WIFI_LOCATION = 10002;
	private static final int MSG_STATION_LOCATION = 10003;
	private static final int MSG_MAPABC_LOCATION = 10004;
	private static final int MSG_CHECK_LOCATION = 10005;
	private static final int MSG_CALLBACK_LASTLOCATION = 10001;
	private static final int MSG_CALLBACK_GPSSTATE = 10006;

	/**
	 * When true, raw fixes are appended to log.txt and accepted fixes to log2.txt.
	 */
	private boolean isPrintSdFile = false;

	private BroadcastReceiver mReceiver;

	/**
	 * Loops: sync against the NTP pool, store the offset, then wait VERIFY_TIME or until
	 * notifyVerify. setFlag(false) followed by notifyVerify ends the loop after the wait returns.
	 */
	private class VerifyTimeThread extends Thread {

		/**
		 * volatile so that a setFlag call from another thread is seen by the loop.
		 */
		private volatile boolean flag = true;
		private NtpTime ntp = null;

		@Override
		public void run() {
			while (flag) {
				// Any exception from the sync or the store is printed and the thread still goes on
				// to wait, so a failed sync is retried after the wait ends.
				try {
					ntp = new SntpClient("pool.ntp.org").sync();
					SharedPreferences mSharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(context);
					// The offset is cast to long, dropping any fraction, and replaces the stored
					// value.
					mSharedPreferences.edit()
							.putLong(TIME_OFFER, (long) ntp.getLocalClockOffset())
							.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// wait needs this object's monitor. notifyVerify locks the same object, so a
				// notify wakes it early. A notify sent while the thread is syncing rather than
				// waiting has no effect on the next wait.
				synchronized (this) {
					try {
						wait(VERIFY_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		public void notifyVerify() {
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * The handler must exist before setModel and the first message sends. Sub managers receive
	 * this object as their listener before construction finishes.
	 */
	private YcLocationManager(Context c) {
		this.context = c;
		service = new FileService(c);
		numSatelliteList = new ArrayList<GpsSatellite>();
		listSatellite = new ArrayList<YcLocationManager.GpsStatusListener>();
		listLocation = new ArrayList<ZentafenLocation>();
		listListener = new ArrayList<YcLocationListener>();
		mLocationManager = (LocationManager) c
				.getSystemService(Context.LOCATION_SERVICE);
		mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		phoneType = mTelephonyManager.getPhoneType();
		verifyTimeThread = new VerifyTimeThread();
		verifyTimeThread.setDaemon(true);
		verifyTimeThread.start();
		// The Handler binds to the looper of the thread running the constructor, so listener
		// callbacks and sub manager starts all run on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_CALLBACK_LASTLOCATION:
					// lastLocation is read when the message is handled, so if two fixes are
					// accepted before it runs, both messages deliver the later one.
					ZentafenLocation location = lastLocation;
					if ((listListener.size()) > 0) {
						for (YcLocationListener listener : listListener) {
							listener.onLocationChanged(location);
						}
					}
					break;
				case MSG_WIFI_LOCATION:
					// Each message builds and starts a new wifi manager, and the field holds only
					// the latest one.
					mWifiLocationManager = new WifiLocationManager(context,
							YcLocationManager.this);
					mWifiLocationManager.start();
					break;
				case MSG_STATION_LOCATION:
					mStationLocationManager = new StationLocationManager(
							context, YcLocationManager.this);
					mStationLocationManager.start();
					break;
				// The mapabc manager starts listening when it is built; one is kept for good.
				case MSG_MAPABC_LOCATION:
					if (mMapAbcLocationManager == null)
						mMapAbcLocationManager = new MapAbcLocationManager(context,
								YcLocationManager.this);
					break;
				// Runs every ten seconds until destroy; with no fix, or a fix older than one minute,
				// it falls back to the mapabc manager.
				case MSG_CHECK_LOCATION:
					// Fall back to mapabc when there is no fix or the last one is stale
					if (lastLocation == null) {
						mHandler.sendEmptyMessage(MSG_MAPABC_LOCATION);
					} else {
						long time = System.currentTimeMillis()
								- lastLocation.getTime();
						print("current time :" + System.currentTimeMillis()
								+ ";lastlocation time:" + lastLocation.getTime());
						// Example: a fix timed at 0 checked at 70000 ms gives 70000 > 60000, so
						// mapabc is started. A fix timestamp later than the clock gives a negative
						// value and never triggers it.
						if (time > 1 * 60 * 1000) {
							mHandler.sendEmptyMessage(MSG_MAPABC_LOCATION);
						}
					}
					// Rescheduling keeps the loop alive. destroy stops it by removing all pending
					// messages.
					mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOCATION,
							CHECK_LOCATION_TIME);
					break;
				case MSG_CALLBACK_GPSSTATE:
					print("MSG_CALLBACK_GPSSTATE");
					break;
				}
			}
		};

		// Set when either platform provider is enabled.
		boolean isExistLocaion = false;
		// Each sub manager is built in its own try, so one failing leaves only its field null.
		// setGpsFrequency and setNetworkFrequency then skip it.
		try {
			mGpsLocationManager = new GpsLocationManager(c, this);

			if (mLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				isExistLocaion = true;
			}
		} catch (Exception e) {
			print(e.getMessage());
			e.printStackTrace();
		}
		try {
			mNetworkLocationManager = new NetworkLocationManager(c, this);
			if (mLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				isExistLocaion = true;
			}
		} catch (Exception e) {
			print(e.getMessage());
			e.printStackTrace();
		}
		// With neither provider enabled, mapabc starts at once instead of waiting for the first
		// ten-second check.
		if (isExistLocaion) {
			setModel(currentMode);
		} else {
			mHandler.sendEmptyMessage(MSG_MAPABC_LOCATION);
		}
		mHandler.sendEmptyMessageDelayed(MSG_CHECK_LOCATION,
				CHECK_LOCATION_TIME);
		// The listener field's initializer has already run, since field initializers run before
		// the constructor body.
		mLocationManager.addGpsStatusListener(listener);

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals(Intent.ACTION_TIME_CHANGED)
						|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)
						|| action.equals(ACTION_DATE_EXCEPTION)) {
					SharedPreferences mSharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(context);
					// A time or zone change clears the stored offset to 0 and wakes the NTP thread
					// for an immediate resync.
					mSharedPreferences.edit().putLong(TIME_OFFER, 0).commit();
					verifyTimeThread.notifyVerify();
				}
			}
		};
		IntentFilter mFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		mFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		mFilter.addAction(ACTION_DATE_EXCEPTION);
		context.registerReceiver(mReceiver, mFilter);
	}

	interface GpsStatusListener {
		public void onSatelliteChange(int count);
	}

	private GpsStatus.Listener listener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			// The status is fetched fresh on every event; only satellite-status events use it.
			GpsStatus status = mLocationManager.getGpsStatus(null);
			updateGpsStatus(event, status);
		}
	};

	private void updateGpsStatus(int event, GpsStatus status) {
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			print("GpsStatus.GPS_EVENT_STARTED");
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			print("GpsStatus.GPS_EVENT_STOPPED");
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			print("GpsStatus.GPS_EVENT_FIRST_FIX");
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			print("GpsStatus.GPS_EVENT_SATELLITE_STATUS");
			break;
		}
		if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
			int maxSatellites = status.getMaxSatellites();
			Iterator<GpsSatellite> it = status.getSatellites().iterator();
			numSatelliteList.clear();
			int count = 0;
			// count is the number of satellites copied, and it is what every registered
			// GpsStatusListener receives.
			while (it.hasNext() && count <= maxSatellites) {
				GpsSatellite s = it.next();
				numSatelliteList.add(s);
				count++;
			}
			if (listSatellite.size() > 0) {
				for (GpsStatusListener mStatusListener : listSatellite) {
					mStatusListener.onSatelliteChange(count);
				}
			}
		}
	}

	private String gpsStatelliteToString(GpsSatellite satellite) {
		StringBuilder sb = new StringBuilder();
		sb.append("高度:").append(satellite.getAzimuth()).append("海拔:")
				.append(satellite.getElevation()).append("伪随机数:")
				.append(satellite.getPrn()).append("信号噪声比:")
				.append(satellite.getSnr());
		return sb.toString();
	}

	/**
	 * Builds the manager on the first call. Later calls ignore c and return the same instance
	 * until destroy clears it.
	 */
	public static YcLocationManager getInstance(Context c) {
		if (instance == null) {
			instance = new YcLocationManager(c);
		}
		return instance;
	}

	@Override
	public void onLocationChanged(ZentafenLocation location) {
		print("onLocationChanged:" + location);
		// A latitude or longitude of exactly 0 counts as no fix and is dropped before ranking.
		if (location == null || location.getLatitude() == 0
				|| location.getLongitude() == 0) {
			return;
		}
		if (isPrintSdFile) {
			save(location.toString());
		}
		if ((isBetterLocation(location, lastLocation))) {
			print("betterlocation:" + location);
			// Tags the fix with type 2 plus area and cell ids when a cell location is available,
			// and type 0 with ids of -1 otherwise. If the first cast throws, the other cell type
			// is tried in the catch. A null cell location leaves both locals null and gives type
			// 0.
			switch (phoneType) {
			case TelephonyManager.PHONE_TYPE_GSM:
				GsmCellLocation cellLocation = null;
				CdmaCellLocation dCellLocation = null;
				try {
					cellLocation = (GsmCellLocation) mTelephonyManager
							.getCellLocation();
				} catch (Exception e) {
					print(e.getMessage());
					dCellLocation = (CdmaCellLocation) mTelephonyManager
							.getCellLocation();
				} finally {
					if (cellLocation != null) {
						location.setType(2);
						location.setLacId(cellLocation.getLac());
						location.setCellId(cellLocation.getCid());
					} else if (dCellLocation != null) {
						location.setType(2);
						// For CDMA, the network id stands in for the area code and the base
						// station id for the cell id.
						location.setLacId(dCellLocation.getNetworkId());
						location.setCellId(dCellLocation.getBaseStationId());
					} else {
						location.setType(0);
						location.setLacId(-1);
						location.setCellId(-1);
					}
				}
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				CdmaCellLocation cdmaCellLocation = null;
				GsmCellLocation gsmCellLocation = null;
				try {
					cdmaCellLocation = (CdmaCellLocation) mTelephonyManager
							.getCellLocation();
				} catch (Exception e) {
					print(e.getMessage());
					gsmCellLocation = (GsmCellLocation) mTelephonyManager
							.getCellLocation();
				} finally {
					if (cdmaCellLocation != null) {
						location.setType(2);
						location.setLacId(cdmaCellLocation.getNetworkId());
						location.setCellId(cdmaCellLocation.getBaseStationId());
					} else if (gsmCellLocation != null) {
						location.setType(2);
						location.setLacId(gsmCellLocation.getLac());
						location.setCellId(gsmCellLocation.getCid());
					} else {
						location.setType(0);
						location.setLacId(-1);
						location.setCellId(-1);
					}
				}
				break;
			default:
				location.setType(0);
				location.setLacId(-1);
				location.setCellId(-1);
				break;
			}
			// Ignore non-GPS fixes that jump more than 100 km from the last one
			if (lastLocation != null
					&& location != null
					&& (!location.getProvider().equals(
							LocationManager.GPS_PROVIDER))
					&& (lastLocation.distanceTo(location) > 100000)) {
				return;
			}
			// The fix was tagged before the jump check above, so a rejected fix has still had its
			// cell fields set.
			lastLocation = location;
			if (isPrintSdFile) {
				save2(location.toString());
			}
			// Dropping index 9 before inserting at 0 caps the history at 10 entries, oldest out.
			if (listLocation.size() == 10) {
				listLocation.remove(9);
			}

			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				long time = DateUtil.getSystemTime(context)
						- location.getTime();
				// Example: a GPS time 200000 ms behind DateUtil.getSystemTime exceeds the 180000
				// ms bound either way, so the NTP thread is woken early.
				if (time > 3 * 60 * 1000 || time < -3 * 60 * 1000) {
					try {
						synchronized (verifyTimeThread) {
							verifyTimeThread.notifyVerify();
						}

					} catch (Exception e) {
						e.printStackTrace();
						print(e.getMessage());
					}
				}
			}
			listLocation.add(0, location);

			// Listener callbacks are deferred to the handler, not made from the reporting sub
			// manager's call.
			mHandler.sendEmptyMessage(MSG_CALLBACK_LASTLOCATION);
		}
	}

	/**
	 * Appends only while external storage is mounted. Failures are printed and swallowed so that
	 * logging never stops fix handling.
	 */
	private void save(String str) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				service.saveAppend2("log.txt", str + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			print(e.getMessage());
		}
	}

	private void save2(String str) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				service.saveAppend2("log2.txt", str + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			print(e.getMessage());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			print("当前GPS状态为服务区外状态");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			print("当前GPS状态为暂停服务状态");
			break;
		case LocationProvider.AVAILABLE:
			print("当前GPS状态为可见状态");
			break;
		}
		print("onStatusChanged:provider:" + provider + ";status:" + status
				+ ";extras:" + extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
		print("onProviderEnabled:" + provider);
		if (provider.equals(LocationManager.GPS_PROVIDER)
				|| provider.equals(LocationManager.NETWORK_PROVIDER)) {
			// Seeds lastLocation from the platform's last known fix without ranking it. The
			// history gets it only while it holds fewer than 8 entries, and no listener is called.
			Location location = mLocationManager.getLastKnownLocation(provider);

			if (location != null) {
				ZentafenLocation mLocation = new ZentafenLocation(location);
				lastLocation = mLocation;
				if (listLocation != null && listLocation.size() < 8) {
					listLocation.add(0, mLocation);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		print("onProviderDisabled:" + provider);
		// Broadcasts only in order mode, and only for the GPS provider.
		if (provider.equals(LocationManager.GPS_PROVIDER)
				&& currentMode == MODEL_ORDER) {
			Intent mIntent = new Intent(ACTION_GPS_DISABLED);
			context.sendBroadcast(mIntent);
		}
	}

	/**
	 * Example: the current fix is network, accuracy 40, and a new network fix arrives 30000 ms
	 * later with accuracy 50. It is not significantly newer, network passes the provider gate, and
	 * the accuracy delta of 10 makes it less accurate. It is still newer, within 200 and from the
	 * same provider, so it returns true. From another provider it would return false.
	 */
	static boolean isBetterLocation(ZentafenLocation location,
			ZentafenLocation currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		String provider = location.getProvider();
		String bestProvider = currentBestLocation.getProvider();
		if (provider.equals(LocationManager.GPS_PROVIDER)
				&& !bestProvider.equals(LocationManager.GPS_PROVIDER)) {
			// A GPS fix always replaces a non-GPS fix
			return true;
		}
		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > ENOUGH_LONG;
		boolean isSignificantlyOlder = timeDelta < -ENOUGH_LONG;
		boolean isNewer = timeDelta > 0;
		print("timeDelta :" + timeDelta + ";isSignificantlyNewer:"
				+ isSignificantlyNewer + ";isSignificantlyOlder:"
				+ isSignificantlyOlder + ";isNewer:" + isNewer);

		// If it's been more than a minute since the current location, use
		// the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than a minute older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Only platform providers, mapabc, or fixes replacing a yc_wifi or
		// yc_station fix may take over
		boolean flag = false;
		// Example: a yc_wifi fix replacing a gps or network fix fails here, while one replacing a
		// yc_station fix goes on to the accuracy checks.
		if (provider.equals(LocationManager.GPS_PROVIDER)
				|| provider.equals(LocationManager.NETWORK_PROVIDER)) {
			flag = true;
		} else if (provider.equals(MAPABC_PROVIDER)
				|| bestProvider.equals(YC_WIFI_PROVIDER)
				|| bestProvider.equals(YC_STATION_PROVIDER)) {
			flag = true;
		}

		if (!flag) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(provider, bestProvider);

		print("accuracyDelta :" + accuracyDelta + ";isLessAccurate:"
				+ isLessAccurate + ";isMoreAccurate:" + isMoreAccurate
				+ ";isSignificantlyLessAccurate:" + isSignificantlyLessAccurate
				+ ";isFromSameProvider:" + isFromSameProvider);

		// Determine location quality using a combination of timeliness
		// and accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	/** Checks whether two providers are the same */
	static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Duplicates are kept, and a listener added twice is called twice for each accepted fix.
	 */
	public void registerYcLocationListener(YcLocationListener listener) {
		listListener.add(listener);
	}

	public void removeYcLocationListener(YcLocationListener listener) {
		listListener.remove(listener);
	}

	/**
	 * Returns history index 0, which onProviderEnabled may have filled without ranking. Returns
	 * null while the history is empty.
	 */
	public ZentafenLocation getLastZentafenLocation() {
		if (listLocation.size() > 0) {
			return listLocation.get(0);
		}
		return null;
	}

	/**
	 * Scans newest-first and returns the most recent GPS fix still in the history, or null if none
	 * remains.
	 */
	public ZentafenLocation getLastGpsLocation() {
		if (listLocation != null && listLocation.size() > 0) {
			for (ZentafenLocation zentafenLocation : listLocation) {
				if (zentafenLocation.getProvider().equals(
						LocationManager.GPS_PROVIDER)) {
					return zentafenLocation;
				}
			}
		}
		return null;
	}

	/**
	 * Stops the sub managers, the check-location messages, the GPS status listener and the time
	 * thread, unregisters the receiver and drops the singleton instance.
	 */
	public void destroy() {
		try {
			// All steps share one try, so an exception skips the steps after it.
			instance = null;
			// Removing every pending message also ends the ten-second check loop.
			mHandler.removeCallbacksAndMessages(null);
			mLocationManager.removeGpsStatusListener(listener);
			if (mGpsLocationManager != null)
				mGpsLocationManager.destroy();
			if (mNetworkLocationManager != null)
				mNetworkLocationManager.destroy();
			if (mMapAbcLocationManager != null)
				mMapAbcLocationManager.destroy();
			// The flag is cleared before the notify, so the woken thread sees it and leaves its
			// loop.
			verifyTimeThread.setFlag(false);
			verifyTimeThread.notifyVerify();
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
			print(e.getMessage());
		}
	}

	@Override
	public void onLocationFail(String provider) {
		// A failed station lookup starts a wifi lookup on the handler.
		if (provider.equals(YC_STATION_PROVIDER)) {
			mHandler.sendEmptyMessage(MSG_WIFI_LOCATION);
		} else if (provider.equals(YC_WIFI_PROVIDER)) {

		}
	}

	/**
	 * Normal mode uses 3 min/10 m for GPS and 3 min/30 m for network. Fast uses 5 s/2 m and 30 s/5
	 * m. Order uses 30 s/5 m and 60 s/10 m. Any other value leaves the update rates unchanged but
	 * is still stored as currentMode.
	 */
	public void setModel(int model) {
		switch (model) {
		case MODEL_NORMAL:
			setGpsFrequency(NORMAL_GPS_MIN_INTERVAL, NORMAL_GPS_MIN_DISTANCE);
			setNetworkFrequency(NORMAL_NETWORK_MIN_INTERVAL,
					NORMAL_NETWORK_MIN_DISTANCE);
			break;
		case MODEL_FAST:
			setGpsFrequency(FAST_GPS_MIN_INTERVAL, FAST_GPS_MIN_DISTANCE);
			setNetworkFrequency(FAST_NETWORK_MIN_INTERVAL,
					FAST_NETWORK_MIN_DISTANCE);
			break;
		case MODEL_ORDER:
			setGpsFrequency(ORDER_GPS_MIN_INTERVAL, ORDER_GPS_MIN_DISTANCE);
			setNetworkFrequency(ORDER_NETWORK_MIN_INTERVAL,
					ORDER_NETWORK_MIN_DISTANCE);
			break;

		}
		currentMode = model;
	}

	/**
	 * Does nothing when the GPS sub manager failed to construct.
	 */
	public void setGpsFrequency(long minTime, float minDistance) {
		if (mGpsLocationManager != null)
			mGpsLocationManager.updateRequestLocationUpdates(minTime,
					minDistance);
	}

	public void setNetworkFrequency(long minTime, float minDistance) {
		if (mNetworkLocationManager != null) {
			mNetworkLocationManager.updateRequestLocationUpdates(minTime,
					minDistance);
		}
	}

	public void registerGpsSatelliteChange(GpsStatusListener statusListener) {
		listSatellite.add(statusListener);
	}

	public void unRegisterGpsSatelliteChange(GpsStatusListener statusListener) {
		// remove takes out only the first matching registration.
		if (listSatellite.contains(statusListener)) {
			listSatellite.remove(statusListener);
		}
	}

	/**
	 * The body is empty, so every debug message passed here is discarded.
	 */
	private static void print(String str) {
	}

}

/*
 * Drives MainMapActivity under Robolectric. A simulated GPS fix goes in through the shadowed
 * LocationManager, and the activity puts the corrected position and nearby cars on its MapView
 * overlays. Taps on the map and presses on the speak button are replayed as MotionEvents. The
 * helpers overlay, locate, tap and hold are shared by the tests, and locate must run before
 * anything that needs cars on the map. setUp resets the location singleton and mounts external
 * storage before the activity is built, so every test starts from that state.
 */
package com.zentafen.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mapabc.mapapi.core.GeoPoint;
import com.mapabc.mapapi.map.MapView;
import com.mapabc.mapapi.map.Overlay;
import com.zentafen.location.YcLocationManager;
import com.zentafen.taxi.R;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;
import com.zentafen.taxi.model.AcceptOrder;
import com.zentafen.taxi.model.CarModel;
import com.zentafen.taxi.model.MapPopupView;
import com.zentafen.taxi.model.MyLocationOverLayPoint;
import com.zentafen.taxi.model.OverItemPoint;
import com.zentafen.taxi.model.OverItemT;
import com.zentafen.taxi.util.CallTaxiLocationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(TaxiTestRunner.class)
public class MainMapActivityTest {

	/**
	 * The activity under test, rebuilt in setUp for each test; map is its MapView, looked up once
	 * so the helpers can read overlays and project points to pixels.
	 */
	private MainMapActivity a;
	private MapView map;

	@Before
	public void setUp() {
		StandIn.start();
		// 定位管理器是单例：每个测试用本测试的 LocationManager 重新建
		ReflectionHelpers.setStaticField(YcLocationManager.class, "instance", null);
		// Storage must read as mounted before setup(); j3 later sets it to removed to check the
		// SD-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a = Robolectric.buildActivity(MainMapActivity.class).setup().get();
		map = (MapView) a.findViewById(R.id.mapview);
	}

	/**
	 * Returns the first overlay of the requested type on the map; if there is none, the test fails
	 * with an AssertionError naming the class instead of getting null.
	 */
	private <T extends Overlay> T overlay(Class<T> c) {
		for (Overlay o : map.getOverlays()) {
			if (c.isInstance(o)) {
				return c.cast(o);
			}
		}
		throw new AssertionError(c.getSimpleName());
	}

	/** GPS 定位给 Android 的 LocationManager，等到附近车辆上图。 */
	private OverItemT locate() throws Exception {
		// The raw fix goes to the shadowed system LocationManager, so it reaches the activity
		// through its normal listener; the current time stamps it as a fresh fix.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(39.9087);
		l.setLongitude(116.3975);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		OverItemT cars = overlay(OverItemT.class);
		// Returns only once the car overlay has at least one item, so callers can index cars
		// straight away.
		StandIn.waitFor(() -> cars.size() > 0);
		return cars;
	}

	/** 点地图上某点上方 dy 像素处（图标以底边中点为锚点）。 */
	private void tap(GeoPoint p, int dy) {
		// Screen pixels of the geo point from the map's projection; subtracting dy moves the touch
		// upward, so a negative dy lands below the icon's anchor.
		Point px = map.getProjection().toPixels(p, null);
		// A DOWN followed by an UP at the same spot makes a tap; both events use down time and
		// event time 0.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px.x, px.y - dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px.x, px.y - dy, 0));
	}

	/**
	 * Presses the speak button for ms milliseconds: the main looper is advanced by ms between DOWN
	 * and UP, so the activity sees that hold length; (5,5) is just a point inside the button.
	 */
	private void hold(long ms) {
		View speak = a.findViewById(R.id.speakbtn);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void j1_fixIsCorrectedShownAndNearbyCarsTappable() throws Exception {
		OverItemT cars = locate();
		GeoPoint me = overlay(MyLocationOverLayPoint.class).getMyLocation();
		// 纠偏（WGS-84 -> GCJ-02）后离原始定位几百米
		assertNotEquals(39908700, me.getLatitudeE6());
		assertEquals(39908700, me.getLatitudeE6(), 10000);
		assertEquals(116397500, me.getLongitudeE6(), 10000);
		// Seven cars are expected near this fix; j3 checks that the same count is passed on as
		// drivers.
		assertEquals(7, cars.size());
		TextView popup = (TextView) a.findViewById(R.id.popview_text);
		// A 5-pixel upward offset taps just above the car's anchor, inside its icon.
		tap(cars.getItem(2).getPoint(), 5);
		assertEquals(View.VISIBLE, popup.getVisibility());
		// Expected popup: a one-character surname with the title, a plate whose last two
		// characters are masked, then a newline and a company name.
		assertTrue(popup.getText().toString(), popup.getText().toString().matches(".师傅 京B\\d\\d\\*\\*\\n\\S+公司"));
		// The popup is anchored through MapView.LayoutParams at the tapped car's own GeoPoint.
		assertEquals(cars.getItem(2).getPoint(), ((MapView.LayoutParams) popup.getLayoutParams()).point);
	}

	@Test
	public void j3_holdToSpeakStartsWaitingWithCarsAndPosition() throws Exception {
		// Recording starts only after places holds a last location, as well as the GPS fix given
		// by locate.
		CallTaxiLocationManager places = StandIn.baiduLocation();
		locate();
		StandIn.waitFor(() -> places.getLastLocation() != null);
		// 300 ms is too short a hold and produces the short-recording toast.
		hold(300);
		assertEquals(a.getString(R.string.record_time_short), ShadowToast.getTextOfLatestToast());
		hold(1500); // 未登录：去登录
		assertEquals(PhoneLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		StandIn.signIn("13900000001");
		hold(1500);
		// Once signed in, the hold starts WaitingProgressActivity for a result, carrying the car
		// count and the order parameters as a serializable HashMap of strings.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(WaitingProgressActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(7, i.getIntExtra("drivers", 0));
		HashMap<?, ?> p = (HashMap<?, ?>) i.getSerializableExtra("params");
		// Coordinates are compared within 0.01 degree, so either the corrected or the raw fix
		// passes.
		assertEquals(39.9087, Double.parseDouble((String) p.get("latitude")), 0.01);
		assertEquals(116.3975, Double.parseDouble((String) p.get("longitude")), 0.01);
		assertEquals("0", p.get("reward"));
		assertEquals("天安门", p.get("start_description"));
		// With storage unmounted, a further hold yields the SD-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		hold(1500);
		assertEquals(a.getString(R.string.sdcard_no_exsit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j4_acceptedDriverShownRatedAndChatEnabled() throws Exception {
		// Chat stays disabled until a driver has accepted an order.
		assertFalse(a.findViewById(R.id.chatting).isEnabled());
		// Below, only the session id, plate, name, the 96 rating and the latitude are checked.
		AcceptOrder ao = new AcceptOrder(null, "", "", "s-1", 326, "d01", "13810000001", "北京银建出租汽车公司",
				"王建国", "京B12345", "driver-head", 298, 96, 7, 39.9150, 116.3990);
		StandIn.signIn("13900000002");
		// This hold runs without any location fix; the started waiting intent is kept so results
		// can be delivered back against it.
		hold(1500);
		Intent waiting = shadowOf(a).getNextStartedActivityForResult().intent;
		// Delivering result code 3 with the order and id o-1 moves the activity into the accepted
		// state checked below.
		shadowOf(a).receiveResult(waiting, 3, new Intent().putExtra("order", ao).putExtra("orderId", "o-1"));
		// The accepted driver gets a separate one-item overlay at 39.9150, which is 39915000 in
		// micro-degrees.
		OverItemPoint driver = overlay(OverItemPoint.class);
		assertEquals(1, driver.size());
		assertEquals(39915000, driver.getItem(0).getPoint().getLatitudeE6());
		assertEquals("京B12345", ((TextView) a.findViewById(R.id.car_plate)).getText().toString());
		assertEquals("王建国", ((TextView) a.findViewById(R.id.driver_name)).getText().toString());
		tap(driver.getItem(0).getPoint(), 5);
		// Tapping the driver's marker fills the rating popup overlay with exactly one item; its
		// text view is read from the private mPopupView field.
		MapPopupView rating = overlay(MapPopupView.class);
		assertEquals(1, rating.size());
		assertEquals("好评率 96%", ((TextView) ReflectionHelpers.getField(rating, "mPopupView")).getText().toString());
		// The chat intent carries the session id from the AcceptOrder and the order id from the
		// result extras.
		a.findViewById(R.id.chatting).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals("s-1", chat.getStringExtra(ChatActivity.KEY_SESSION_ID));
		assertEquals("o-1", chat.getStringExtra(ChatActivity.KEY_ORDER_ID));
		// Result code 4 with no data reports a failed order through a toast.
		shadowOf(a).receiveResult(waiting, 4, null);
		assertEquals(a.getString(R.string.order_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Builds a car whose coordinates are decimal-degree strings, the form refreshData receives.
	 */
	private static CarModel car(String name, String plate, String lat, String lon) {
		CarModel c = new CarModel();
		CarModel.Position p = new CarModel.Position();
		p.setmLat(lat);
		p.setmLon(lon);
		c.setName(name);
		c.setPlate(plate);
		c.setCompany("首汽");
		c.setPosition(p);
		return c;
	}

	@Test
	public void overlayRules_maskMicroDegreesFocusTapAndOnePopupItem() {
		OverItemT cars = overlay(OverItemT.class);
		// refreshData replaces the overlay's items with these two cars, in list order.
		cars.refreshData(Arrays.asList(car("李志强", "京B23456", "39.9030", "116.4080"), car("", "B1", "39.9120", "116.3900")));
		// 名字只留姓加“师傅”，车牌留前四位；不足四位不遮；坐标为微度
		assertEquals("李师傅 京B23**<br/>首汽", cars.getItem(0).getSnippet());
		// An empty name yields no surname or title, leaving only the separating space before the
		// plate.
		assertEquals(" B1<br/>首汽", cars.getItem(1).getSnippet());
		assertEquals(39903000, cars.getItem(0).getPoint().getLatitudeE6(), 10);
		assertEquals(116408000, cars.getItem(0).getPoint().getLongitudeE6(), 10);
		// 点空白处不弹出；点图标弹出，位于图标上方
		TextView popup = (TextView) a.findViewById(R.id.popview_text);
		// A dy of -20 taps 20 pixels below the anchor, off the icon, so the popup stays GONE.
		tap(cars.getItem(1).getPoint(), -20);
		assertEquals(View.GONE, popup.getVisibility());
		tap(cars.getItem(1).getPoint(), 30);
		// trim drops the leading space, and the snippet's <br/> shows as a newline.
		assertEquals("B1\n首汽", popup.getText().toString().trim());
		MapView.LayoutParams lp = (MapView.LayoutParams) popup.getLayoutParams();
		assertEquals(cars.getItem(1).getPoint(), lp.point);
		// lp.y is minus the taxi icon's intrinsic height, which offsets the popup upward by the
		// icon's full height.
		assertEquals(-a.getResources().getDrawable(R.drawable.taxi_icon).getIntrinsicHeight(), lp.y);
		// 弹出层始终只有一项，dismiss 后为空
		MapPopupView rating = overlay(MapPopupView.class);
		// The second addOverlay replaces the first instead of adding to it, so the single item
		// sits at the second car's point.
		rating.addOverlay(cars.getItem(0), "", "好评率 90%");
		rating.addOverlay(cars.getItem(1), "", "好评率 80%");
		assertEquals(1, rating.size());
		assertEquals(cars.getItem(1).getPoint(), rating.getItem(0).getPoint());
		rating.dismiss();
		assertEquals(0, rating.size());
		// 纬度或经度不大于 1 的定位不显示
		MyLocationOverLayPoint me = overlay(MyLocationOverLayPoint.class);
		// A new Location has latitude and longitude 0, neither greater than 1, so no position is
		// kept.
		me.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
		assertEquals(null, me.getMyLocation());
	}
}

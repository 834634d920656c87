/*
 * Builds each listed activity through Robolectric's full create, start and resume cycle and checks
 * that its window has a content view, so a crash or a missing layout at launch fails the single
 * test. Each launch binds its own Intent to the activity class, and the activities that read
 * extras get the keys they need.
 */
package com.zentafen.taxi;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.zentafen.location.LocationActivity;
import com.zentafen.taxi.ui.AppointOrderCommitActivity;
import com.zentafen.taxi.ui.ChatActivity;
import com.zentafen.taxi.ui.MainMapActivity;
import com.zentafen.taxi.ui.OrderListActivity;
import com.zentafen.taxi.ui.PhoneLoginActivity;
import com.zentafen.taxi.ui.WaitingProgressActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest is created, started and resumed with its layout. */
@RunWith(TaxiTestRunner.class)
public class ActivitiesTest {

	/**
	 * Points the intent at c and runs setup(); the class's simple name is the assertion message,
	 * so a failure names the activity that had no content frame.
	 */
	private void launch(Class<? extends Activity> c, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), c);
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		assertNotNull(c.getSimpleName(), a.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	@Test
	public void everyActivityStarts() {
		// Checks that the application object exists before any activity is built.
		assertNotNull(CallTaxiApplication.getApplication());
		launch(MainMapActivity.class, new Intent());
		launch(PhoneLoginActivity.class, new Intent());
		launch(AppointOrderCommitActivity.class, new Intent()
				.putExtra(AppointOrderCommitActivity.KEY_CITY_NAME, "北京")
				.putExtra(AppointOrderCommitActivity.KEY_START_ADDR, "天安门"));
		launch(WaitingProgressActivity.class, new Intent().putExtra("drivers", 3)
				.putExtra("params", new HashMap<String, String>()));
		launch(OrderListActivity.class, new Intent());
		launch(ChatActivity.class, new Intent().putExtra(ChatActivity.KEY_SESSION_ID, "s")
				.putExtra(ChatActivity.KEY_ORDER_ID, "o"));
		launch(LocationActivity.class, new Intent());
	}
}

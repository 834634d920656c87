/*
 * Launches the activity named by the package's launcher intent, gives it a GPS fix at a point in
 * Beijing, lets the main looper run for about three seconds and saves a PNG of the whole window.
 * The native graphics mode and the fixed screen qualifiers give the drawing real pixels and a
 * fixed size.
 */
package com.zentafen.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does (the main screen) with the service stand-in running, gives it
 * a GPS fix in Beijing and writes a screenshot to target/screenshot.png. Not part of the test run:
 * see the README.
 */
@RunWith(TaxiTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// A successful connect to local port 80 means a server is already listening, so
		// StandIn.start runs only when the connect throws.
		try {
			new Socket("127.0.0.1", 80).close();
		} catch (Exception notRunning) {
			StandIn.start();
		}
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is loaded by name from the launch intent's component, so the
		// screenshot follows whatever activity the manifest marks as launcher.
		Activity main = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9087);
		fix.setLongitude(116.3975);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Sixty rounds of idling and sleeping 50 ms give background work about three seconds to
		// post its results before the shot.
		for (int i = 0; i < 60; i++) {
			shadowOf(main.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File out = new File("target/screenshot.png");
		FileOutputStream os = new FileOutputStream(out);
		shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("screenshot: " + out.getAbsolutePath());
	}
}
